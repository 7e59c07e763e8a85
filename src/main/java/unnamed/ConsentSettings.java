package unnamed;

import java.util.EnumMap;

public final class ConsentSettings {

    public final EnumMap settings;

    public ConsentSettings() {
        this.settings = new EnumMap<>(ConsentTypes.ConsentType.class);
    }

    public ConsentSettings(EnumMap consentSettings) {
        this.settings = new EnumMap<>(ConsentTypes.ConsentType.class);
        this.settings.putAll(consentSettings);
    }

    public static ConsentSettings parse(String consentString) {
        EnumMap consentSettings = new EnumMap<>(ConsentTypes.ConsentType.class);
        if (consentString.length() < ConsentTypes.ConsentType.values().length) {
            return new ConsentSettings();
        } else if (consentString.charAt(0) != '1') {
            return new ConsentSettings();
        } else {
            int i = 1;
            ConsentTypes.ConsentType[] types = ConsentTypes.ConsentType.values();
            int count = types.length;
            for (int index = 0; index < count; ++index) {
                ConsentTypes.ConsentType consentType = types[index];
                consentSettings.put(consentType, ConsentState.fromCode(consentString.charAt(i)));
                i++;
            }

            return new ConsentSettings(consentSettings);
        }
    }

    public final ConsentState getState(ConsentTypes.ConsentType consentType) {
        ConsentState consentState = (ConsentState) this.settings.get(consentType);
        return consentState == null ? ConsentState.UNSET : consentState;
    }

    public final void setStateFromCode(ConsentTypes.ConsentType consentType, int statusCode) {
        ConsentState consentState = ConsentState.UNSET;
        switch (statusCode) {
            case -20:
                consentState = ConsentState.API;
                break;
            case -10:
                consentState = ConsentState.MANIFEST;
                break;
            case 0:
                consentState = ConsentState.API;
                break;
            case 30:
                consentState = ConsentState.INITIALIZATION;
        }

        this.settings.put(consentType, consentState);
    }

    public final void setState(ConsentTypes.ConsentType consentType, ConsentState consentState) {
        this.settings.put(consentType, consentState);
    }

    @Override
    public final String toString() {
        StringBuilder consentString = new StringBuilder("1");
        ConsentTypes.ConsentType[] types = ConsentTypes.ConsentType.values();
        int count = types.length;

        for (int index = 0; index < count; ++index) {
            ConsentTypes.ConsentType consentType = types[index];
            ConsentState consentState = (ConsentState) this.settings.get(consentType);
            if (consentState == null) {
                consentState = ConsentState.UNSET;
            }

            consentString.append(ConsentState.toCode(consentState));
        }

        return consentString.toString();
    }
}
