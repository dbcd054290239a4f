package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.Map;

/**
 * A SIP provider offered for new accounts, as the server lists it ({id, name, domain...}).
 */
public class ProviderHeader implements Serializable {

    public final String id;
    public final String name;
    public final String domain;

    public ProviderHeader(Map provider) {
        id = provider.get("id") != null ? String.valueOf(provider.get("id")) : "";
        name = provider.get("name") != null ? String.valueOf(provider.get("name")) : id;
        domain = provider.get("domain") != null ? String.valueOf(provider.get("domain")) : "";
    }

    @Override
    public String toString() {
        return name;
    }
}
