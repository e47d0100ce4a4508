/*
 * Names background parameter keys; the one entry is read through its key string.
 */
package kd.macc.cad.common.enums;

/**
 * 后台参数（cad_bgparam 的 key）
 **/
public enum BgParamEnum {
    DIRECT_MAT_ALLOC("directMatAlloc");

    private final String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
