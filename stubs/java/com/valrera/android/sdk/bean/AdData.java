// Stand-in for the ad SDK's request: the ad the library asks for.
package com.valrera.android.sdk.bean;

public class AdData {
    private String id;
    private String source;
    private String type;
    private boolean redPacket;

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRedPacket(boolean redPacket) {
        this.redPacket = redPacket;
    }

    @Override
    public String toString() {
        return type + " id=" + id + " source=" + source + " redPacket=" + redPacket;
    }
}
