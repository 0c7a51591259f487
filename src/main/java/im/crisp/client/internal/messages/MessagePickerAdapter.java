package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.data.Conversation;

import java.util.Collections;
import java.util.List;

import ui.ChatRouter;
import ui.ContentClickListener;
import ui.LayoutResources;
import ui.LinkOpener;
import ui.PickerChoiceViewHolder;
import ui.SystemContentClickListener;

/**
 * Serves either a list of system messages or the items of one picker conversation, fixed by the
 * constructor used.
 */
public final class MessagePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContentClickListener {
    private final ContentPicker.ContentType contentType;
    // Receives the clicks of the rows; the adapter itself for picker messages
    private final ContentClickListener listener;

    private final long conversationId;
    private Conversation conversation;
    private boolean hasUnread;

    private final List<Conversation.ConversationItem> systemMessages;

    public MessagePickerAdapter(List<Conversation.ConversationItem> systemMessages, SystemContentClickListener contentClickListener) {
        contentType = ContentPicker.ContentType.SYSTEM_MESSAGE;
        listener = contentClickListener;
        this.systemMessages = systemMessages;

        // No conversation in this mode, so the conversation-based methods must not run.
        conversationId = -1;
        conversation = null;
        hasUnread = false;
    }

    public MessagePickerAdapter(Conversation conversation, long id) {
        contentType = ContentPicker.ContentType.PICKER_MESSAGE;
        listener = this;
        conversationId = id;
        this.conversation = conversation;

        hasUnread = false;
        // hasUnread turns true if any item is already selected, and is then passed to every row's
        // bind.
        for (Conversation.ConversationItem item : conversation.getItems()) {
            if (item.isSelected()) {
                hasUnread = true;
                break;
            }
        }

        // Kept non-null so the system-message branches never see null.
        systemMessages = Collections.emptyList();
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Safe cast: onCreateViewHolder only ever creates PickerChoiceViewHolder.
        PickerChoiceViewHolder viewHolder = (PickerChoiceViewHolder)holder;
        switch (contentType) {
            case PICKER_MESSAGE:
                viewHolder.bind(conversation.getItems().get(position), hasUnread);
                break;
            case SYSTEM_MESSAGE:
                viewHolder.bind(systemMessages.get(position), hasUnread);
                break;
        }
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutResources.crisp_sdk_row_message_content_picker, parent, false);

        return new PickerChoiceViewHolder(view, listener);
    }

    public final void refresh() {
        // Picker mode repaints itself from onActionClick instead.
        if (contentType == ContentPicker.ContentType.SYSTEM_MESSAGE) {
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onActionClick(Context context, Conversation.ConversationItem item) {
        // Reached only in picker mode, where rows get this adapter as listener. A repeat click on
        // a selected item skips the update but still runs its action.
        if (!conversation.isSelected(item)) {
            conversation.select(item);
            hasUnread = true;
            notifyDataSetChanged();

            // Runs after the local repaint and hands on the changed conversation under its id.
            ChatRouter.getInstance().updateMessage(conversationId, conversation, true);
        }

        Conversation.ConversationItem.ItemAction action = item.getAction();
        if (action != null) {
            String value = action.getValue();
            switch (action.getType()) {
                case FRAME:
                    ChatRouter.getInstance().openFrame(conversation.getId(), value);
                    break;
                case LINK:
                    LinkOpener.open(context, value);
                    break;
            }
        }
    }

    /**
     * Get the total amount of item depending on the current content.
     *
     * @return total amount of item for the current content type.
     */
    @Override
    public final int getItemCount() {
        switch (contentType) {
            case PICKER_MESSAGE:
                return conversation.getItems().size();
            case SYSTEM_MESSAGE:
                return systemMessages.size();
            default:
                // Unreachable while the constructors set only the two types above.
                return 0;
        }
    }
}
