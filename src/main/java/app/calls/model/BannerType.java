package app.calls.model;

public enum BannerType {
    None,
    WebClient,
    ThirdParty
}
