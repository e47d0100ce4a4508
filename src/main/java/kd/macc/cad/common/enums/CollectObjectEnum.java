/*
 * Codes for the collected object stored in a collection report's colobj; material allocation is
 * "1".
 */
package kd.macc.cad.common.enums;

/**
 * 归集对象（归集报告 cad_colreport 的 colobj）
 **/
public enum CollectObjectEnum {
    MAT_ALLOC("1");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
