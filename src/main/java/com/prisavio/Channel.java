package com.prisavio;

/**
 * One live-TV channel, as the server's JSON or the built-in list gives it.
 */
public class Channel {
    private final int id;
    private final String name;
    private final String logoUrl;
    private final String streamUrl;
    private final String category;
    private final String description;
    private final String language;
    private final boolean isActive;
    private final boolean isPremium;

    public Channel(int id, String name, String logoUrl, String streamUrl, String category,
                   String description, String language, boolean isActive, boolean isPremium) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.category = category;
        this.description = description;
        this.language = language;
        this.isActive = isActive;
        this.isPremium = isPremium;
    }

    public String getName() {
        return name;
    }

    /**
     * A relative logo name, as the built-in list holds, is resolved against the image base URL,
     * the same rule that parseChannelsFromJson applies.
     */
    public String getLogoUrl() {
        if (!logoUrl.startsWith("http")) {
            return ApiManager.getImageBaseUrl() + logoUrl;
        }
        return logoUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getCategory() {
        return category;
    }

    public boolean isPremium() {
        return isPremium;
    }
}
