package account.user;

import java.util.UUID;

import yo.host.settings.GeneralOptions;

/** The user as the app's servers know them: an id made once and kept in the options ("client_id"). */
public final class Identity {
    private Identity() {
    }

    public static synchronized String getUserId() {
        String id = GeneralOptions.getStringOption("client_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            GeneralOptions.setStringOption("client_id", id);
        }
        return id;
    }
}
