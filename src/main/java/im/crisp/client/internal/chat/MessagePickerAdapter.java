/*
 * Feeds picker rows to a RecyclerView in one of two modes, fixed by the constructor: a chat picker
 * message whose items can be selected, or a caller-supplied list of system items. Both modes
 * inflate the same row layout and bind every row with the shared hasSelection flag. In
 * picker-message mode the adapter is its own click listener, so a row click marks the item
 * selected, redraws all rows, reports the change under the message timestamp and then runs the
 * item's link or frame action. In system mode, clicks go to the given listener.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.actions.PickerMessage;

import java.util.Collections;
import java.util.List;

import common.ChatController;
import common.LayoutIds;
import common.PickerItemListener;
import common.PickerItemViewHolder;
import common.SystemPickerListener;
import common.SystemReportBuilder;

public final class MessagePickerAdapter extends RecyclerView.Adapter implements PickerItemListener {

    /**
     * This is either the adapter itself or the caller's SystemPickerListener. It is handed to each
     * view holder so that row clicks reach it.
     */
    private final PickerItemListener listener;

    private final MessageContent.PickerMode mode;

    /**
     * Identifies the picker message when selection updates are reported; it is -1 in system mode.
     */
    private final long timestamp;

    /**
     * Null in system mode. onPickerItemClick dereferences it, and rows reach that method only when
     * this adapter is the listener.
     */
    private PickerMessage pickerMessage;

    private final List<PickerMessage.Item> systemMessages;

    /**
     * Turns true once any item is selected and is never reset to false here. Every row receives it
     * on bind.
     */
    private boolean hasSelection;

    public MessagePickerAdapter(@NonNull final PickerMessage pickerMessage, final long timestamp) {
        this.mode = MessageContent.PickerMode.PICKER_MESSAGE;
        this.listener = this;
        this.timestamp = timestamp;
        this.pickerMessage = pickerMessage;
        // A message that already holds a selected item starts with hasSelection true, so its first
        // bind already reflects the selection.
        for (final PickerMessage.Item item : (List<PickerMessage.Item>) pickerMessage.getItems()) {
            if (item.isSelected()) {
                this.hasSelection = true;
                break;
            }
        }
        this.systemMessages = Collections.emptyList();
    }

    public MessagePickerAdapter(@NonNull final List<PickerMessage.Item> systemMessages, @NonNull final SystemPickerListener listener) {
        this.mode = MessageContent.PickerMode.SYSTEM_MESSAGE;
        this.listener = listener;
        this.systemMessages = systemMessages;
        this.timestamp = -1;
        this.pickerMessage = null;
        this.hasSelection = false;
    }

    /**
     * Redraws only in system mode; in picker-message mode the call does nothing.
     */
    public void notifySystemMessagesChanged() {
        if (mode == MessageContent.PickerMode.SYSTEM_MESSAGE) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onPickerItemClick(@NonNull final Context context, @NonNull final PickerMessage.Item item) {
        // Update selection state
        if (!this.pickerMessage.isItemSelected(item)) {
            this.pickerMessage.selectItem(item);
            this.hasSelection = true;
            notifyDataSetChanged();
            // Hands the updated message, keyed by its timestamp, to the shared ChatController
            // instance after the rows are redrawn.
            ChatController.getInstance().updatePickerMessage(this.timestamp, this.pickerMessage, true);
        }
        final PickerMessage.Item.Action action = item.getAction();
        if (action != null) {
            final String value = action.getValue();
            // LINK opens the value through SystemReportBuilder, FRAME opens it together with the
            // message id, and any other type does nothing.
            switch (action.getType()) {
                case LINK:
                    SystemReportBuilder.openLink(context, value);
                    break;
                case FRAME:
                    ChatController.getInstance().openFrame(this.pickerMessage.getId(), value);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View rowSystemItem = inflater.inflate(LayoutIds.crisp_sdk_row_message_content_picker, parent, false);
        return new PickerItemViewHolder(rowSystemItem, this.listener);
    }

    @Override
    public int getItemCount() {
        switch (this.mode) {
            case PICKER_MESSAGE:
                return this.pickerMessage.getItems().size();
            case SYSTEM_MESSAGE:
                return this.systemMessages.size();
            default:
                // Reached only if mode holds a constant other than the two set by the
                // constructors.
                return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final PickerItemViewHolder systemHolder = (PickerItemViewHolder) holder;
        switch (this.mode) {
            case PICKER_MESSAGE:
                systemHolder.bind((PickerMessage.Item) this.pickerMessage.getItems().get(position), this.hasSelection);
                break;
            case SYSTEM_MESSAGE:
                systemHolder.bind(this.systemMessages.get(position), this.hasSelection);
        }
    }
}
