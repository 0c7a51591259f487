package im.crisp.client.internal.settings;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;

/**
 * Helpers to retrieve data from the widget settings.
 * Class fields relations are represented by getter methods.
 *
 * @see WidgetConfig
 * @see WidgetConfig.PositionSettings
 * @see WidgetConfig.PositionSettings.ButtonPosition
 * @see WidgetConfig.TextSettings
 * @see WidgetConfig.TextSettings.ThemeText
 * @see WidgetConfig.TextSettings.ChatTexts
 * @see WidgetConfig.TextSettings.TooltipTexts
 * @see WidgetConfig.ChatboxColors
 * @see WidgetConfig.ChatboxColors.ColorPalette
 */
public final class WidgetSettings extends Settings<WidgetSettings.WidgetConfig> {

    /**
     * Widget struct object. Top level object for:
     * - {@link PositionSettings position} data object storing settings related to position/margin
     * of the widget
     * - {@link TextSettings text} data object storing the localized strings found in the
     * widget
     * - {@link ChatboxColors color} data object storing the widget palette settings
     *
     * @see PositionSettings
     * @see TextSettings
     * @see ChatboxColors
     */
    public static final class WidgetConfig extends Settings.Data {

        /**
         * Gson leaves object fields null when their key is absent, which is why the public getters
         * test each level of this chain before descending.
         */
        @SerializedName("position")
        private PositionSettings position;

        /**
         * Holds the "text" object that all the string getters in WidgetSettings read from.
         */
        @SerializedName("text")
        private TextSettings text;

        /**
         * Holds the "color" object; only its "chatbox" palette is mapped.
         */
        @SerializedName("color")
        private ChatboxColors color;

        /**
         * Position struct object. It hosts the nested {@link ButtonPosition chatbox} data
         * object.
         *
         * @see ButtonPosition
         */
        private static final class PositionSettings {

            /**
             * Maps the "chatbox" object inside "position"; it stays null when the key is absent.
             */
            @SerializedName("chatbox")
            private ButtonPosition chatbox;

            /**
             * Chatbox position struct object. It holds the button position configuration
             * of the chatbox.
             */
            private static final class ButtonPosition {

                /**
                 * Gson leaves a missing int key at its default of 0, so an absent value cannot be
                 * told apart from an explicit 0.
                 */
                @SerializedName("mobile_button_vertical")
                private int mobileButtonVertical;

                /**
                 * Same rule: a missing key reads as 0, not as an absent value.
                 */
                @SerializedName("mobile_button_horizontal")
                private int mobileButtonHorizontal;

                /**
                 * A missing key reads as 0, exactly as for the mobile variants above.
                 */
                @SerializedName("default_button_vertical")
                private int defaultButtonVertical;

                /**
                 * A missing key reads as 0; the field is a primitive int and cannot be null.
                 */
                @SerializedName("default_button_horizontal")
                private int defaultButtonHorizontal;

            }

        }

        /**
         * Text struct object. It hosts the various nested data objects at different
         * hierarchical levels:
         * - {@link ThemeText themeText} — themeText group of strings
         * - {@link ChatTexts chat} — chat group of strings
         * - {@link ThemeText themeWelcome} — themeWelcome group of strings
         * - {@link TooltipTexts minimized} — minimized group of strings
         *
         * @see ThemeText
         * @see ChatTexts
         * @see TooltipTexts
         */
        private static final class TextSettings {

            /**
             * Chat texts struct object. It holds the copy related to the chat widget.
             */
            private static final class ChatTexts {

                /**
                 * All ChatTexts keys are looked up inside the "text.chat" object. A missing key
                 * leaves the field null, and the outer getter returns that null unchanged.
                 */
                @SerializedName("chat_health_main")
                private String healthMain;

                @SerializedName("chat_health_label_link")
                private String healthLabelLink;

                @SerializedName("chat_health_label_updates")
                private String healthLabelUpdates;

                @SerializedName("chat_header_mode_chat")
                private String headerModeChat;

                @SerializedName("chat_header_mode_helpdesk")
                private String headerModeHelpdesk;

                @SerializedName("chat_header_channels")
                private String headerChannels;

                @SerializedName("chat_header_ongoing_status_online")
                private String headerOngoingStatusOnline;

                @SerializedName("chat_header_ongoing_status_away")
                private String headerOngoingStatusAway;

                @SerializedName("chat_header_ongoing_status_last")
                private String headerOngoingStatusLast;

                @SerializedName("chat_header_ongoing_status_metrics")
                private String headerOngoingStatusMetrics;

                @SerializedName("chat_header_ongoing_channel_continue")
                private String headerOngoingChannelContinue;

                @SerializedName("chat_header_ongoing_channel_continue_email")
                private String headerOngoingChannelContinueEmail;

                @SerializedName("chat_header_ongoing_channel_continue_phone")
                private String headerOngoingChannelContinuePhone;

                @SerializedName("chat_header_ongoing_from")
                private String headerOngoingFrom;

                /**
                 * The JSON key contains an "initial" segment that the field name omits. Renaming
                 * the field is harmless, but changing the key string breaks the mapping.
                 */
                @SerializedName("chat_header_initial_avatar_website_tooltip")
                private String headerAvatarWebsiteTooltip;

                @SerializedName("chat_alerts_new_messages")
                private String alertsNewMessages;

                @SerializedName("chat_alerts_warn_reply_email_force")
                private String alertsWarnReplyEmailForce;

                @SerializedName("chat_alerts_warn_reply_email_default")
                private String alertsWarnReplyEmailDefault;

                @SerializedName("chat_alerts_warn_reply_phone_force")
                private String alertsWarnReplyPhoneForce;

                @SerializedName("chat_alerts_warn_reply_phone_default")
                private String alertsWarnReplyPhoneDefault;

                @SerializedName("chat_alerts_email_invalid")
                private String alertsEmailInvalid;

                @SerializedName("chat_alerts_wait_reply_online")
                private String alertsWaitReplyOnline;

                @SerializedName("chat_alerts_wait_reply_away")
                private String alertsWaitReplyAway;

                @SerializedName("chat_pickers_gif_no_results")
                private String pickersGifNoResults;

                @SerializedName("chat_pickers_gif_search")
                private String pickersGifSearch;

                @SerializedName("chat_pickers_selector_gifs")
                private String pickersSelectorGifs;

                @SerializedName("chat_pickers_selector_smileys")
                private String pickersSelectorSmileys;

                @SerializedName("chat_form_send_hint")
                private String formSendHint;

                @SerializedName("chat_form_field_message")
                private String formFieldMessage;

                @SerializedName("chat_form_field_disabled")
                private String formFieldDisabled;

                @SerializedName("chat_form_attach_tooltip")
                private String formAttachTooltip;

                @SerializedName("chat_form_smiley_tooltip")
                private String formSmileyTooltip;

                @SerializedName("chat_form_feedback_tooltip")
                private String formFeedbackTooltip;

                @SerializedName("chat_form_attach_wait_preparing")
                private String formAttachWaitPreparing;

                @SerializedName("chat_form_attach_wait_uploading")
                private String formAttachWaitUploading;

                @SerializedName("chat_form_attach_alert_quota")
                private String formAttachAlertQuota;

                @SerializedName("chat_form_attach_alert_size")
                private String formAttachAlertSize;

                @SerializedName("chat_form_attach_alert_error")
                private String formAttachAlertError;

                @SerializedName("chat_form_attach_abort_warn")
                private String formAttachAbortWarn;

                @SerializedName("chat_form_attach_confirm_upload")
                private String formAttachConfirmUpload;

                @SerializedName("chat_message_file_name")
                private String messageFileName;

                @SerializedName("chat_message_tag_participant")
                private String messageTagParticipant;

                @SerializedName("chat_message_tag_edited")
                private String messageTagEdited;

                @SerializedName("chat_message_tag_translated")
                private String messageTagTranslated;

                @SerializedName("chat_message_audio_play_error")
                private String messageAudioPlayError;

                @SerializedName("chat_message_info_read")
                private String messageInfoRead;

                @SerializedName("chat_message_error_retry")
                private String messageErrorRetry;

                @SerializedName("chat_message_send_abort_warn")
                private String messageSendAbortWarn;

                @SerializedName("chat_message_text_identity_main")
                private String messageTextIdentityMain;

                @SerializedName("chat_message_text_identity_ask")
                private String messageTextIdentityAsk;

                @SerializedName("chat_message_text_identity_ask_email")
                private String messageTextIdentityAskEmail;

                @SerializedName("chat_message_text_identity_ask_field_email")
                private String messageTextIdentityAskFieldEmail;

                @SerializedName("chat_message_text_identity_ask_phone")
                private String messageTextIdentityAskPhone;

                @SerializedName("chat_message_text_identity_ask_field_phone")
                private String messageTextIdentityAskFieldPhone;

                @SerializedName("chat_message_text_identity_pick_email")
                private String messageTextIdentityPickEmail;

                @SerializedName("chat_message_text_identity_pick_phone")
                private String messageTextIdentityPickPhone;

                @SerializedName("chat_message_text_game_main")
                private String messageTextGameMain;

                @SerializedName("chat_message_text_game_ask")
                private String messageTextGameAsk;

                @SerializedName("chat_message_text_game_pick_yes")
                private String messageTextGamePickYes;

                @SerializedName("chat_message_text_game_pick_no")
                private String messageTextGamePickNo;

                @SerializedName("chat_message_text_feedback_main")
                private String messageTextFeedbackMain;

                @SerializedName("chat_message_text_feedback_ask")
                private String messageTextFeedbackAsk;

                @SerializedName("chat_message_text_feedback_pick_rate")
                private String messageTextFeedbackPickRate;

                @SerializedName("chat_message_text_feedback_pick_ignore")
                private String messageTextFeedbackPickIgnore;

                @SerializedName("chat_message_text_feedback_submitted")
                private String messageTextFeedbackSubmitted;

                @SerializedName("chat_offline_main")
                private String offlineMain;

                @SerializedName("chat_offline_fail")
                private String offlineFail;

                @SerializedName("chat_offline_label_resume")
                private String offlineLabelResume;

                @SerializedName("chat_offline_inactive")
                private String offlineInactive;

                @SerializedName("chat_offline_label_frozen")
                private String offlineLabelFrozen;

                @SerializedName("chat_helpdesk_search_form_field")
                private String helpdeskSearchFormField;

                @SerializedName("chat_helpdesk_search_unpopulated")
                private String helpdeskSearchUnpopulated;

                @SerializedName("chat_helpdesk_search_empty")
                private String helpdeskSearchEmpty;

                @SerializedName("chat_helpdesk_viewer_open_tooltip")
                private String helpdeskViewerOpenTooltip;

                @SerializedName("chat_header_helpdesk_results")
                private String headerHelpdeskResults;

                @SerializedName("chat_header_helpdesk_curated")
                private String headerHelpdeskCurated;

                @SerializedName("chat_game_controls_stop")
                private String gameControlsStop;

                @SerializedName("chat_feedback_rate_title")
                private String feedbackRateTitle;

                @SerializedName("chat_feedback_rate_placeholder")
                private String feedbackRatePlaceholder;

                @SerializedName("chat_feedback_rate_submit")
                private String feedbackRateSubmit;

                /**
                 * These "minimized_" keys are read from the "chat" object, not from the sibling
                 * "minimized" object that TooltipTexts maps.
                 */
                @SerializedName("minimized_tooltip_message_compose")
                private String minimizedTooltipMessageCompose;

                @SerializedName("minimized_tooltip_message_from")
                private String minimizedTooltipMessageFrom;

                @SerializedName("minimized_connect_alert_failure")
                private String minimizedConnectAlertFailure;

                static String getHealthMain(@NonNull ChatTexts self) {
                    return self.healthMain;
                }

                static String getHealthLabelLink(@NonNull ChatTexts self) {
                    return self.healthLabelLink;
                }

                static String getHealthLabelUpdates(@NonNull ChatTexts self) {
                    return self.healthLabelUpdates;
                }

                static String getHeaderModeChat(@NonNull ChatTexts self) {
                    return self.headerModeChat;
                }

                static String getHeaderModeHelpdesk(@NonNull ChatTexts self) {
                    return self.headerModeHelpdesk;
                }

                static String getHeaderChannels(@NonNull ChatTexts self) {
                    return self.headerChannels;
                }

                static String getHeaderOngoingStatusOnline(@NonNull ChatTexts self) {
                    return self.headerOngoingStatusOnline;
                }

                static String getHeaderOngoingStatusAway(@NonNull ChatTexts self) {
                    return self.headerOngoingStatusAway;
                }

                static String getHeaderOngoingStatusLast(@NonNull ChatTexts self) {
                    return self.headerOngoingStatusLast;
                }

                static String getHeaderOngoingStatusMetrics(@NonNull ChatTexts self) {
                    return self.headerOngoingStatusMetrics;
                }

                static String getHeaderOngoingChannelContinue(@NonNull ChatTexts self) {
                    return self.headerOngoingChannelContinue;
                }

                static String getHeaderOngoingChannelContinueEmail(@NonNull ChatTexts self) {
                    return self.headerOngoingChannelContinueEmail;
                }

                static String getHeaderOngoingChannelContinuePhone(@NonNull ChatTexts self) {
                    return self.headerOngoingChannelContinuePhone;
                }

                static String getHeaderOngoingFrom(@NonNull ChatTexts self) {
                    return self.headerOngoingFrom;
                }

                static String getHeaderAvatarWebsiteTooltip(@NonNull ChatTexts self) {
                    return self.headerAvatarWebsiteTooltip;
                }

                static String getAlertsNewMessages(@NonNull ChatTexts self) {
                    return self.alertsNewMessages;
                }

                static String getAlertsWarnReplyEmailForce(@NonNull ChatTexts self) {
                    return self.alertsWarnReplyEmailForce;
                }

                static String getAlertsWarnReplyEmailDefault(@NonNull ChatTexts self) {
                    return self.alertsWarnReplyEmailDefault;
                }

                static String getAlertsWarnReplyPhoneForce(@NonNull ChatTexts self) {
                    return self.alertsWarnReplyPhoneForce;
                }

                static String getAlertsWarnReplyPhoneDefault(@NonNull ChatTexts self) {
                    return self.alertsWarnReplyPhoneDefault;
                }

                static String getAlertsEmailInvalid(@NonNull ChatTexts self) {
                    return self.alertsEmailInvalid;
                }

                static String getAlertsWaitReplyOnline(@NonNull ChatTexts self) {
                    return self.alertsWaitReplyOnline;
                }

                static String getAlertsWaitReplyAway(@NonNull ChatTexts self) {
                    return self.alertsWaitReplyAway;
                }

                static String getPickersGifNoResults(@NonNull ChatTexts self) {
                    return self.pickersGifNoResults;
                }

                static String getPickersGifSearch(@NonNull ChatTexts self) {
                    return self.pickersGifSearch;
                }

                static String getPickersSelectorGifs(@NonNull ChatTexts self) {
                    return self.pickersSelectorGifs;
                }

                static String getPickersSelectorSmileys(@NonNull ChatTexts self) {
                    return self.pickersSelectorSmileys;
                }

                static String getFormSendHint(@NonNull ChatTexts self) {
                    return self.formSendHint;
                }

                static String getFormFieldMessage(@NonNull ChatTexts self) {
                    return self.formFieldMessage;
                }

                static String getFormFieldDisabled(@NonNull ChatTexts self) {
                    return self.formFieldDisabled;
                }

                static String getFormAttachTooltip(@NonNull ChatTexts self) {
                    return self.formAttachTooltip;
                }

                static String getFormSmileyTooltip(@NonNull ChatTexts self) {
                    return self.formSmileyTooltip;
                }

                static String getFormFeedbackTooltip(@NonNull ChatTexts self) {
                    return self.formFeedbackTooltip;
                }

                static String getFormAttachWaitPreparing(@NonNull ChatTexts self) {
                    return self.formAttachWaitPreparing;
                }

                static String getFormAttachWaitUploading(@NonNull ChatTexts self) {
                    return self.formAttachWaitUploading;
                }

                static String getFormAttachAlertQuota(@NonNull ChatTexts self) {
                    return self.formAttachAlertQuota;
                }

                static String getFormAttachAlertSize(@NonNull ChatTexts self) {
                    return self.formAttachAlertSize;
                }

                static String getFormAttachAlertError(@NonNull ChatTexts self) {
                    return self.formAttachAlertError;
                }

                static String getMessageInfoRead(@NonNull ChatTexts self) {
                    return self.messageInfoRead;
                }

                static String getMessageErrorRetry(@NonNull ChatTexts self) {
                    return self.messageErrorRetry;
                }

                static String getMessageTextIdentityMain(@NonNull ChatTexts self) {
                    return self.messageTextIdentityMain;
                }

                static String getMessageTextIdentityAsk(@NonNull ChatTexts self) {
                    return self.messageTextIdentityAsk;
                }

                static String getMessageTextIdentityAskEmail(@NonNull ChatTexts self) {
                    return self.messageTextIdentityAskEmail;
                }

                static String getMessageTextIdentityAskFieldEmail(@NonNull ChatTexts self) {
                    return self.messageTextIdentityAskFieldEmail;
                }

                static String getMessageTextIdentityAskPhone(@NonNull ChatTexts self) {
                    return self.messageTextIdentityAskPhone;
                }

                static String getMessageTextIdentityAskFieldPhone(@NonNull ChatTexts self) {
                    return self.messageTextIdentityAskFieldPhone;
                }

                static String getMessageTextIdentityPickEmail(@NonNull ChatTexts self) {
                    return self.messageTextIdentityPickEmail;
                }

                static String getMessageTextIdentityPickPhone(@NonNull ChatTexts self) {
                    return self.messageTextIdentityPickPhone;
                }

                static String getMessageTextGameMain(@NonNull ChatTexts self) {
                    return self.messageTextGameMain;
                }

                static String getMessageTextGameAsk(@NonNull ChatTexts self) {
                    return self.messageTextGameAsk;
                }

                static String getMessageTextGamePickYes(@NonNull ChatTexts self) {
                    return self.messageTextGamePickYes;
                }

                static String getMessageTextGamePickNo(@NonNull ChatTexts self) {
                    return self.messageTextGamePickNo;
                }

                static String getMessageTextFeedbackMain(@NonNull ChatTexts self) {
                    return self.messageTextFeedbackMain;
                }

                static String getMessageTextFeedbackAsk(@NonNull ChatTexts self) {
                    return self.messageTextFeedbackAsk;
                }

                static String getMessageTextFeedbackPickRate(@NonNull ChatTexts self) {
                    return self.messageTextFeedbackPickRate;
                }

                static String getMessageTextFeedbackPickIgnore(@NonNull ChatTexts self) {
                    return self.messageTextFeedbackPickIgnore;
                }

                static String getMessageTextFeedbackSubmitted(@NonNull ChatTexts self) {
                    return self.messageTextFeedbackSubmitted;
                }

                static String getOfflineMain(@NonNull ChatTexts self) {
                    return self.offlineMain;
                }

                static String getOfflineLabelFrozen(@NonNull ChatTexts self) {
                    return self.offlineLabelFrozen;
                }

                static String getHelpdeskSearchFormField(@NonNull ChatTexts self) {
                    return self.helpdeskSearchFormField;
                }

                static String getHelpdeskSearchUnpopulated(@NonNull ChatTexts self) {
                    return self.helpdeskSearchUnpopulated;
                }

                static String getHelpdeskSearchEmpty(@NonNull ChatTexts self) {
                    return self.helpdeskSearchEmpty;
                }

                static String getHelpdeskViewerOpenTooltip(@NonNull ChatTexts self) {
                    return self.helpdeskViewerOpenTooltip;
                }

                static String getHeaderHelpdeskResults(@NonNull ChatTexts self) {
                    return self.headerHelpdeskResults;
                }

                static String getHeaderHelpdeskCurated(@NonNull ChatTexts self) {
                    return self.headerHelpdeskCurated;
                }

                static String getGameControlsStop(@NonNull ChatTexts self) {
                    return self.gameControlsStop;
                }

                static String getFeedbackRateTitle(@NonNull ChatTexts self) {
                    return self.feedbackRateTitle;
                }

                static String getFeedbackRatePlaceholder(@NonNull ChatTexts self) {
                    return self.feedbackRatePlaceholder;
                }

                static String getFeedbackRateSubmit(@NonNull ChatTexts self) {
                    return self.feedbackRateSubmit;
                }

            }

            /**
             * Minimized texts struct object. It holds the copy related to the minimized
             * widget tooltips.
             */
            private static final class TooltipTexts {

                /**
                 * TooltipTexts keys carry a "tooltip_" prefix and are looked up under
                 * "text.minimized".
                 */
                @SerializedName("tooltip_entice_status_online")
                private String enticeStatusOnline;

                @SerializedName("tooltip_entice_status_away")
                private String enticeStatusAway;

                @SerializedName("tooltip_entice_action_chat")
                private String enticeActionChat;

                @SerializedName("tooltip_entice_action_helpdesk")
                private String enticeActionHelpdesk;

                @SerializedName("tooltip_button_open_hint")
                private String buttonOpenHint;

                @SerializedName("tooltip_button_close_hint")
                private String buttonCloseHint;

            }

            /**
             * Theme text struct object. It holds the default chat copy of a theme.
             */
            private static final class ThemeText {

                /**
                 * Shared by theme_text and theme_welcome, because both fields use this type. Each
                 * of them reads its own "default_chat" key.
                 */
                @SerializedName("default_chat")
                private String defaultChat;

                /**
                 * Dereferences self directly; callers must pass a non-null ThemeText.
                 */
                static String getDefaultChat(@NonNull ThemeText self) {
                    return self.defaultChat;
                }

            }

            /**
             * Null when "text.chat" is absent, in which case every chat string getter returns
             * null.
             */
            @SerializedName("chat")
            private ChatTexts chat;

            @SerializedName("minimized")
            private TooltipTexts minimized;

            /**
             * Both theme fields use ThemeText. A change to that class therefore affects the
             * parsing of "theme_text" and "theme_welcome" alike.
             */
            @SerializedName("theme_text")
            private ThemeText themeText;

            @SerializedName("theme_welcome")
            private ThemeText themeWelcome;

            /**
             * Returns the raw field without a null check; the result is null when "theme_text" was
             * absent.
             */
            static ThemeText getThemeText(@NonNull TextSettings self) {
                return self.themeText;
            }

            /**
             * Returns the raw field without a null check; the result is null when "chat" was
             * absent.
             */
            static ChatTexts getChat(@NonNull TextSettings self) {
                return self.chat;
            }

            /**
             * Returns the raw field without a null check; the result is null when "theme_welcome"
             * was absent.
             */
            static ThemeText getThemeWelcome(@NonNull TextSettings self) {
                return self.themeWelcome;
            }

        }

        /**
         * Chatbox colors struct object. It holds the chatbox {@link ColorPalette}
         */
        private static final class ChatboxColors {

            /**
             * Color palette struct object. It holds the shade values of the chatbox color,
             * keyed by shade.
             */
            private static final class ColorPalette {

                /**
                 * The JSON keys are bare numbers, which are not legal Java identifiers, so each
                 * shade needs an explicit SerializedName. Values stay raw strings here and are
                 * parsed only by the outer Integer getters.
                 */
                @SerializedName("100")
                private String color100;

                @SerializedName("200")
                private String color200;

                @SerializedName("300")
                private String color300;

                @SerializedName("400")
                private String color400;

                @SerializedName("500")
                private String color500;

                @SerializedName("600")
                private String color600;

                @SerializedName("700")
                private String color700;

                @SerializedName("800")
                private String color800;

                @SerializedName("900")
                private String color900;

                /**
                 * The "reverse" entry sits in the same object as the numbered shades and is parsed
                 * with the same color rules.
                 */
                @SerializedName("reverse")
                private String colorReverse;

                static String getColor900(@NonNull ColorPalette self) {
                    return self.color900;
                }

                static String getColor100(@NonNull ColorPalette self) {
                    return self.color100;
                }

                static String getColor700(@NonNull ColorPalette self) {
                    return self.color700;
                }

                static String getColorReverse(@NonNull ColorPalette self) {
                    return self.colorReverse;
                }

                static String getColor500(@NonNull ColorPalette self) {
                    return self.color500;
                }

            }

            /**
             * The palette is read from the "chatbox" key inside "color", not from a key named
             * "palette". Gson leaves this field null when that key is missing.
             */
            @SerializedName("chatbox")
            private ColorPalette palette;

            /**
             * Dereferences self directly. The outer color getters check the color object before
             * calling this, and the palette it returns before reading a shade from it.
             */
            static ColorPalette getPalette(@NonNull ChatboxColors self) {
                return self.palette;
            }

        }

        /**
         * Returns the raw field, which is null whenever the settings had no "color" object;
         * callers check it before going deeper.
         */
        static ChatboxColors getColor(@NonNull WidgetConfig self) {
            return self.color;
        }

        /**
         * Returns the raw field, which is null whenever the settings had no "text" object; every
         * text getter tests it first.
         */
        static TextSettings getText(@NonNull WidgetConfig self) {
            return self.text;
        }

    }

    /**
     * Return the text to be used for the form smiley picker button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormSmileyTooltip() {
        // The && short-circuits, so getChat is reached only when text is non-null, and the chat
        // accessor only when chat is non-null. Nothing is cached: each call reads mData afresh.
        // Reads "chat_form_smiley_tooltip". An empty string is returned as is; only absence yields
        // null.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormSmileyTooltip(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the game controls stop button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getGameControlsStop() {
        // Reads "chat_game_controls_stop". Null when text, chat or the key is absent.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getGameControlsStop(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header channels label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderChannels() {
        // Reads "chat_header_channels". An empty string is passed through unchanged.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderChannels(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header helpdesk curated results label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderHelpdeskCurated() {
        // Reads "chat_header_helpdesk_curated" from the chat object. Null when any level is
        // missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderHelpdeskCurated(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header helpdesk results label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderHelpdeskResults() {
        // Reads "chat_header_helpdesk_results" from the chat object. Null when any level is
        // missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderHelpdeskResults(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header when in chat mode.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderModeChat() {
        // Reads "chat_header_mode_chat". Null when text, chat or the key is absent.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderModeChat(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header when in helpdesk mode.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderModeHelpdesk() {
        // Reads "chat_header_mode_helpdesk". Null when text, chat or the key is absent.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderModeHelpdesk(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header website avatar tooltip.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderAvatarWebsiteTooltip() {
        // Reads "chat_header_initial_avatar_website_tooltip"; the key has an "initial" segment
        // that the method name lacks.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderAvatarWebsiteTooltip(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing channel continue label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingChannelContinue() {
        // Reads "chat_header_ongoing_channel_continue". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingChannelContinue(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing channel continue by email label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingChannelContinueEmail() {
        // Reads "chat_header_ongoing_channel_continue_email". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingChannelContinueEmail(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing channel continue by phone label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingChannelContinuePhone() {
        // Reads "chat_header_ongoing_channel_continue_phone". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingChannelContinuePhone(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing "from" label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingFrom() {
        // Reads "chat_header_ongoing_from". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingFrom(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing status "away" label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingStatusAway() {
        // Reads "chat_header_ongoing_status_away". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingStatusAway(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing status "last" label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingStatusLast() {
        // Reads "chat_header_ongoing_status_last". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingStatusLast(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing status metrics label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingStatusMetrics() {
        // Reads "chat_header_ongoing_status_metrics". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingStatusMetrics(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the header ongoing status "online" label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHeaderOngoingStatusOnline() {
        // Reads "chat_header_ongoing_status_online". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHeaderOngoingStatusOnline(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the health link label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHealthLabelLink() {
        // Reads "chat_health_label_link". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHealthLabelLink(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the health updates label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHealthLabelUpdates() {
        // Reads "chat_health_label_updates". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHealthLabelUpdates(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the health main label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHealthMain() {
        // Reads "chat_health_main". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHealthMain(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the helpdesk in case of no results.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHelpdeskSearchEmpty() {
        // Reads "chat_helpdesk_search_empty". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHelpdeskSearchEmpty(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the helpdesk search form placeholder.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHelpdeskSearchFormField() {
        // Reads "chat_helpdesk_search_form_field". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHelpdeskSearchFormField(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the helpdesk unpopulated search notice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHelpdeskSearchUnpopulated() {
        // Reads "chat_helpdesk_search_unpopulated". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHelpdeskSearchUnpopulated(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the helpdesk viewer tooltip.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getHelpdeskViewerOpenTooltip() {
        // Reads "chat_helpdesk_viewer_open_tooltip". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getHelpdeskViewerOpenTooltip(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the message retry button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageErrorRetry() {
        // Reads "chat_message_error_retry". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageErrorRetry(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the message info about being read.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageInfoRead() {
        // Reads "chat_message_info_read". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageInfoRead(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the feedback request.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextFeedbackAsk() {
        // Reads "chat_message_text_feedback_ask". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextFeedbackAsk(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the color 500 value of the chatbox branding settings.
     *
     * @return The color 500 value of the chatbox, or {@code null} if not found in settings.
     */
    public @Nullable Integer getColor500() {
        // Every link is checked before parsing, so Color.parseColor never receives null. The
        // result is a boxed Integer so that null can mean "no usable color". Every int, including
        // 0 (fully transparent black), is a valid ARGB value, so no int could act as that marker.
        if (WidgetConfig.getColor(mData) != null
                && WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData)) != null
                && WidgetConfig.ChatboxColors.ColorPalette.getColor500(
                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))) != null) {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color and throws
            // IllegalArgumentException on anything else, which the catch below handles. For
            // example, "#1972F5" yields 0xFF1972F5, with the missing alpha byte filled in as fully
            // opaque.
            try {
                // The shade string is fetched again rather than reused from the check above. The
                // two reads see the same fields only as long as mData is not replaced in between.
                return Color.parseColor(
                        WidgetConfig.ChatboxColors.ColorPalette.getColor500(
                                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))));
            } catch (IllegalArgumentException e) {
                // A malformed shade is logged and swallowed, so a bad value from settings turns
                // into a null color for this getter instead of an exception in the caller's
                // styling code.
                Crisp.log("Crisp", e);
                // An unparseable value and a missing one both come back as null, so callers cannot
                // tell them apart.
                return null;
            }
        }
        // Reached when the color object or its 500 shade is absent from the settings.
        return null;
    }

    /**
     * Return the text to be used for the feedback details contents.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextFeedbackMain() {
        // Reads "chat_message_text_feedback_main". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextFeedbackMain(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the reverse color value of the chatbox branding settings.
     *
     * @return The reverse color value of the chatbox, or {@code null} if not found in settings.
     */
    public @Nullable Integer getColorReverse() {
        // Same guard as the other shade getters, applied to the "reverse" entry. It is parsed like
        // any other shade string, so it needs the same "#RRGGBB" or "#AARRGGBB" form.
        if (WidgetConfig.getColor(mData) != null
                && WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData)) != null
                && WidgetConfig.ChatboxColors.ColorPalette.getColorReverse(
                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))) != null) {
            // An invalid "reverse" string throws IllegalArgumentException here and is caught just
            // below.
            try {
                return Color.parseColor(
                        WidgetConfig.ChatboxColors.ColorPalette.getColorReverse(
                                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))));
            } catch (IllegalArgumentException e) {
                // The failure is only logged, and null is returned so the caller falls back as if
                // the entry were missing.
                Crisp.log("Crisp", e);
                return null;
            }
        }
        // Null when the color object or its "reverse" entry is absent.
        return null;
    }

    /**
     * Return the text to be used for the feedback ignore choice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextFeedbackPickIgnore() {
        // Reads "chat_message_text_feedback_pick_ignore". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextFeedbackPickIgnore(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the color 100 value of the chatbox branding settings.
     *
     * @return The color 100 value of the chatbox, or {@code null} if not found in settings.
     */
    public @Nullable Integer getColor100() {
        // Guards the 100 shade the same way; without the null check, parseColor would be called
        // with null.
        if (WidgetConfig.getColor(mData) != null
                && WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData)) != null
                && WidgetConfig.ChatboxColors.ColorPalette.getColor100(
                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))) != null) {
            // An alpha-less value such as "#FFFFFF" parses to 0xFFFFFFFF, i.e. opaque white.
            try {
                return Color.parseColor(
                        WidgetConfig.ChatboxColors.ColorPalette.getColor100(
                                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))));
            } catch (IllegalArgumentException e) {
                // The exception is logged rather than rethrown, so one broken shade never affects
                // the other color getters.
                Crisp.log("Crisp", e);
                return null;
            }
        }
        // Null when the color object or its 100 shade is absent.
        return null;
    }

    /**
     * Return the text to be used for the feedback rate choice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextFeedbackPickRate() {
        // Reads "chat_message_text_feedback_pick_rate". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextFeedbackPickRate(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the color 700 value of the chatbox branding settings.
     *
     * @return The color 700 value of the chatbox, or {@code null} if not found in settings.
     */
    public @Nullable Integer getColor700() {
        // Guards the 700 shade so that a missing key yields null instead of a parse attempt.
        if (WidgetConfig.getColor(mData) != null
                && WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData)) != null
                && WidgetConfig.ChatboxColors.ColorPalette.getColor700(
                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))) != null) {
            // An eight-digit value keeps its own alpha. For example, "#80000000" parses to
            // 0x80000000, which is half-transparent black.
            try {
                return Color.parseColor(
                        WidgetConfig.ChatboxColors.ColorPalette.getColor700(
                                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))));
            } catch (IllegalArgumentException e) {
                // Logged and mapped to null, like the other shade getters.
                Crisp.log("Crisp", e);
                return null;
            }
        }
        // Null when the color object or its 700 shade is absent.
        return null;
    }

    /**
     * Return the text to be used for the feedback submitted notice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextFeedbackSubmitted() {
        // Reads "chat_message_text_feedback_submitted". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextFeedbackSubmitted(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the color 900 value of the chatbox branding settings.
     *
     * @return The color 900 value of the chatbox, or {@code null} if not found in settings.
     */
    public @Nullable Integer getColor900() {
        // Guards the 900 shade before parsing; the chain is evaluated again inside the try block.
        if (WidgetConfig.getColor(mData) != null
                && WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData)) != null
                && WidgetConfig.ChatboxColors.ColorPalette.getColor900(
                WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))) != null) {
            // Values that are not in a form Color.parseColor accepts throw here and are caught
            // below.
            try {
                return Color.parseColor(
                        WidgetConfig.ChatboxColors.ColorPalette.getColor900(WidgetConfig.ChatboxColors.getPalette(WidgetConfig.getColor(mData))));
            } catch (IllegalArgumentException e) {
                // Logged and mapped to null, like the other shade getters.
                Crisp.log("Crisp", e);
                return null;
            }
        }
        // Null when the color object or its 900 shade is absent.
        return null;
    }

    /**
     * Return the text to be used for the game request.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextGameAsk() {
        // Reads "chat_message_text_game_ask". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextGameAsk(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the invalid email notice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsEmailInvalid() {
        // Reads "chat_alerts_email_invalid". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsEmailInvalid(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the game details contents.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextGameMain() {
        // Reads "chat_message_text_game_main". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextGameMain(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the new messages notice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsNewMessages() {
        // Reads "chat_alerts_new_messages". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsNewMessages(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the game pick no.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextGamePickNo() {
        // Reads "chat_message_text_game_pick_no". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextGamePickNo(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the wait reply away state notice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsWaitReplyAway() {
        // Reads "chat_alerts_wait_reply_away". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsWaitReplyAway(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the game pick yes.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextGamePickYes() {
        // Reads "chat_message_text_game_pick_yes". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextGamePickYes(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the wait reply online state notice.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsWaitReplyOnline() {
        // Reads "chat_alerts_wait_reply_online". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsWaitReplyOnline(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the identity request.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityAsk() {
        // Reads "chat_message_text_identity_ask". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityAsk(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the alert to warn about missing email optional.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsWarnReplyEmailDefault() {
        // Reads "chat_alerts_warn_reply_email_default". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsWarnReplyEmailDefault(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the identity request email part.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityAskEmail() {
        // Reads "chat_message_text_identity_ask_email". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityAskEmail(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the alert to warn about missing email required.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsWarnReplyEmailForce() {
        // Reads "chat_alerts_warn_reply_email_force". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsWarnReplyEmailForce(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the identity request email field.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityAskFieldEmail() {
        // Reads "chat_message_text_identity_ask_field_email". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityAskFieldEmail(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the alert to warn about missing phone optional.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsWarnReplyPhoneDefault() {
        // Reads "chat_alerts_warn_reply_phone_default". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsWarnReplyPhoneDefault(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the identity request phone field.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityAskFieldPhone() {
        // Reads "chat_message_text_identity_ask_field_phone". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityAskFieldPhone(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the alert to warn about missing phone required.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getAlertsWarnReplyPhoneForce() {
        // Reads "chat_alerts_warn_reply_phone_force". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getAlertsWarnReplyPhoneForce(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the identity request phone.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityAskPhone() {
        // Reads "chat_message_text_identity_ask_phone". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityAskPhone(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the feedback rating placeholder.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFeedbackRatePlaceholder() {
        // Reads "chat_feedback_rate_placeholder". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFeedbackRatePlaceholder(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the identity details contents.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityMain() {
        // Reads "chat_message_text_identity_main". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityMain(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the rating submit button label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFeedbackRateSubmit() {
        // Reads "chat_feedback_rate_submit". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFeedbackRateSubmit(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the pick email header.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityPickEmail() {
        // Reads "chat_message_text_identity_pick_email". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityPickEmail(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the feedback ratings title label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFeedbackRateTitle() {
        // Reads "chat_feedback_rate_title". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFeedbackRateTitle(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the pick phone header.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getMessageTextIdentityPickPhone() {
        // Reads "chat_message_text_identity_pick_phone". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getMessageTextIdentityPickPhone(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form alert error.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormAttachAlertError() {
        // Reads "chat_form_attach_alert_error". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormAttachAlertError(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the offline frozen label.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getOfflineLabelFrozen() {
        // Reads "chat_offline_label_frozen". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getOfflineLabelFrozen(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form alert because of attachment quota exceed.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormAttachAlertQuota() {
        // Reads "chat_form_attach_alert_quota". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormAttachAlertQuota(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the offline details contents.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getOfflineMain() {
        // Reads "chat_offline_main". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getOfflineMain(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form alert because of size exceed.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormAttachAlertSize() {
        // Reads "chat_form_attach_alert_size". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormAttachAlertSize(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the GIF picker no results.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getPickersGifNoResults() {
        // Reads "chat_pickers_gif_no_results". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getPickersGifNoResults(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form attachment button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormAttachTooltip() {
        // Reads "chat_form_attach_tooltip". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormAttachTooltip(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the GIF picker search.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getPickersGifSearch() {
        // Reads "chat_pickers_gif_search". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getPickersGifSearch(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form waiting for attachment preparation to finish.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormAttachWaitPreparing() {
        // Reads "chat_form_attach_wait_preparing". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormAttachWaitPreparing(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the GIF picker button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getPickersSelectorGifs() {
        // Reads "chat_pickers_selector_gifs". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getPickersSelectorGifs(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form waiting for attachment upload to finish.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormAttachWaitUploading() {
        // Reads "chat_form_attach_wait_uploading". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormAttachWaitUploading(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the smileys picker button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getPickersSelectorSmileys() {
        // Reads "chat_pickers_selector_smileys". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getPickersSelectorSmileys(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form feedback button.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormFeedbackTooltip() {
        // Reads "chat_form_feedback_tooltip". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormFeedbackTooltip(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the theme text default chat.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getThemeTextDefaultChat() {
        // This path goes through "theme_text" instead of "chat", so it can return a value even
        // when the chat object is absent. It reads "default_chat" from "text.theme_text".
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getThemeText(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ThemeText.getDefaultChat(
                WidgetConfig.TextSettings.getThemeText(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the disabled form when the input is disabled.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormFieldDisabled() {
        // Reads "chat_form_field_disabled". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormFieldDisabled(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the theme welcome default chat.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getThemeWelcomeDefaultChat() {
        // Same shape as the theme text getter, but it reads "default_chat" from
        // "text.theme_welcome"; the two values are independent.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getThemeWelcome(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ThemeText.getDefaultChat(
                WidgetConfig.TextSettings.getThemeWelcome(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form message field.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormFieldMessage() {
        // Reads "chat_form_field_message". Null when any level is missing.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormFieldMessage(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }

    /**
     * Return the text to be used for the form send hint.
     *
     * @return The text to be used, or {@code null} if not found in settings.
     */
    public @Nullable String getFormSendHint() {
        // Reads "chat_form_send_hint". Null when any level is missing; an empty string is returned
        // unchanged.
        return WidgetConfig.getText(mData) != null
                && WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData)) != null ? WidgetConfig.TextSettings.ChatTexts.getFormSendHint(
                WidgetConfig.TextSettings.getChat(WidgetConfig.getText(mData))) : null;
    }
}
