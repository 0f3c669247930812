package kr.co.callalin.toy.api.result.model;

/**
 * One banner of a banner group. landType/landURL/landInfo tell where its button leads,
 * imgLandType/imgLandURL/imgLandInfo where the ending banner's image leads (0: URL outside the app,
 * 2: nowhere, 3: a web board in the app for a starting banner, other: landInfo to the game).
 */
public class NXToyBanner {
    public int sn;
    public String imgURL;
    public String buttonText;
    public int landType;
    public String landURL;
    public String landInfo;
    public int imgLandType;
    public String imgLandURL;
    public String imgLandInfo;
}
