package Brinotia;

class SettingsMerger {
    /** Arguments: channel, settings, key. */
    static Settings merge(Object[] args) {
        // Returns the given settings unchanged; the channel does not take part.
        return (Settings) args[1];
    }
}
