package kd.macc.aca.common.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 在产品成本调整
 **/
public class WipAdjustConstants {
    /** The sub-element types that hold sub-materials: material and material fee. */
    public static final List<String> MAT_SUBELE_TYPES = Arrays.asList("001", "002");
}
