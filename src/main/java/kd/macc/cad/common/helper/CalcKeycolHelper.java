package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算维度（cad_calckeycol：org, costaccount, keycol, field, isbasedata, enable）
 **/
public class CalcKeycolHelper {

    /**
     * The key columns of the org's cost account on WIP adjustment sub-material rows: the key
     * column of the calculation results to the bill field that holds it and that field's
     * property (a reference or a plain field); with isAll the disabled ones too.
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId, Long costAccountId, boolean isAll) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        // With isAll false, only enabled key columns are kept.
        if (!isAll) {
            filter.and("enable", "=", true);
        }
        // LinkedHashMap keeps the query order; a repeated keycol keeps its first position but
        // takes the last row's field.
        Map<String, Tuple2<String, IDataEntityProperty>> fields = new LinkedHashMap<>();
        for (DynamicObject keycol : QueryServiceHelper.query("cad_calckeycol", "keycol,field,isbasedata", filter.toArray())) {
            String field = keycol.getString("field");
            fields.put(keycol.getString("keycol"), new Tuple2<>(field,
                    keycol.getBoolean("isbasedata") ? new BasedataProp(field) : new FieldProp(field, null)));
        }
        return fields;
    }
}
