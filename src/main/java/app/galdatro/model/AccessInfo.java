package app.galdatro.model;

public class AccessInfo {
    String siteCode, siteName;
    String gateCode, assetId, assetName, zoneCode, zoneName;

    /**
     * Here the zone name comes before the zone code, the reverse of the field list. Both are
     * Strings, so swapped arguments still compile.
     */
    public AccessInfo(String assetId, String assetName, String zoneName, String zoneC, String siteCode, String siteName, String gateCode) {
        this.assetId = assetId;
        this.assetName = assetName;
        this.zoneCode = zoneC;
        this.zoneName=zoneName;
        this.siteCode = siteCode;
        this.siteName = siteName;
        this.gateCode = gateCode;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getGateCode() {
        return gateCode;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getZoneCode() {
        return zoneCode;
    }
}
