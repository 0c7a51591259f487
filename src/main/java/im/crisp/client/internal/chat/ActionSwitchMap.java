/*
 * Builds two lookup tables, once at class load, that turn an AskType or ContactChannel ordinal
 * into a case number starting at 1. An entry left at 0 matches no case.
 */
package im.crisp.client.internal.chat;

import im.crisp.client.internal.data.Contact;

public abstract class ActionSwitchMap {

    static final int[] askTypeOrdinals;

    static final int[] contactChannelOrdinals;

    static {
        askTypeOrdinals = new int[Ask.AskType.values().length];
        try {
            // If ASK_EMAIL is missing from the AskType loaded at run time, the NoSuchFieldError is
            // swallowed and that slot stays 0. The same holds for each entry below.
            askTypeOrdinals[Ask.AskType.ASK_EMAIL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            askTypeOrdinals[Ask.AskType.ASK_PHONE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        contactChannelOrdinals = new int[Contact.ContactChannel.values().length];
        try {
            contactChannelOrdinals[Contact.ContactChannel.EMAIL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            contactChannelOrdinals[Contact.ContactChannel.PHONE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
    }
}
