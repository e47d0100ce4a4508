/*
 * Saves and restores query schemes for a form. The form's field values and entry rows are
 * serialized to JSON together with each entry grid's selected rows, stored as records of
 * cad_query_scheme, and later written back into the form. A scheme list grid shows the current
 * user's schemes; initSchemesList fills it, and setDefaultScheme selects row 0 and snapshots the
 * untouched form, which addScheme and resetScheme restore. saveScheme builds or loads a record and
 * checks its name under a distributed lock before saving. Page cache keys carry state between
 * requests, and removeEntities and notSaveFields limit what is stored and restored.
 */
package kd.macc.aca.formplugin.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 查询方案切换
 * 
 */
public class QuerySchemeHolder {

    /**
     * Entity that holds every scheme record; all queries, saves and deletes in this class target
     * it.
     */
    private static final String SCHEME_ENTITY = "cad_query_scheme";

    /** 页面Id */
    private final String formId;

    /**
     * Form whose model, controls and page cache every method reads and writes.
     */
    private IFormView view;

    /** 是否新增查询方案 */
    private boolean isAddScheme = false;

    /**
     * Page cache key set by addScheme and removed after a save or a scheme switch; while it is
     * present, the next saveScheme creates a new record.
     */
    private static final String IS_ADD_SCHEME_CACHE_KEY = "isAddSchemeCacheKey";

    /** 方案-分录字段标识 */
    private String schemeEntryKey = "scheme_entry";

    /**
     * Column keys of the scheme list grid that hold the record id, its name and its default flag;
     * saveScheme, setScheme and deleteScheme read the selected row through them.
     */
    private String schemeIdField_entry = "schemeid_entry";

    private String schemeNameField_entry = "schemename_entry";

    private String schemeIsdefaultField_entry = "isdefaultscheme_entry";

    /** 设为默认方案-字段标识 */
    private String isDefaultField_set = "isdefault_set";

    /** 方案名称-字段标识 */
    private String schemeNameField_set = "schemename_set";

    /** 拆分条件-字段标识 */
    private String filter_split = "filtersplit";

    /** 去除平台自动带出的实体 */
    private Set<String> removeEntities = new HashSet<>(16);

    /**
     * Page cache key for the JSON snapshot taken by setDefaultScheme, which resetScheme
     * deserializes to return the form to its starting values.
     */
    private static final String INIT_SCHEMESTR_CACHE = "initschemestr";

    /** 自定义条件，固定使用custfilters */
    private static final String CUST_FILTERS = "custfilters";
    /** 自定义分录选中，固定使用custselectrows */
    private static final String CUST_SELECTROWS = "custselectrows";

    /** 方案中不需要保存的字段 */
    private Set<String> notSaveFields = new HashSet<>(16);

    /**
     * Takes the form key from the extend name of the model's data entity type; it scopes scheme
     * queries and the lock key, and picks the metadata used for serialization.
     */
    public QuerySchemeHolder(IFormView view) {
        this.view = view;
        DynamicObject dataEntityDyc = this.view.getModel().getDataEntity(true);
        this.formId = dataEntityDyc.getDataEntityType().getExtendName();
    }

    /**
     * 
     * 界面初始化，获取方案列表，设置到界面
     * 
     */
    public void initSchemesList() {
        // Schemes come back with the default first and then the newest modified, so after filling,
        // row 0 is the one setDefaultScheme selects.
        DynamicObjectCollection schemeDycs = getSchemeDycsByUser();
        // With no stored scheme the method returns before the grid is cleared, so any rows the
        // grid already had are left in place.
        if (schemeDycs.isEmpty()) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField(this.schemeIdField_entry);
        vs.addField(this.schemeNameField_entry);
        vs.addField(this.schemeIsdefaultField_entry);
        for (DynamicObject item : schemeDycs) {
            Object schemeId = item.getLong("id");
            Object schemeName = item.getString("name");
            // isdefault is read as a string here and passed as the value of the grid's default
            // column.
            Object isdefaultScheme = item.getString("isdefault");
            vs.addRow(schemeId, schemeName, isdefaultScheme);
        }
        // The grid is cleared and its rows batch-created between beginInit and endInit, so it is
        // rebuilt as one initialisation; updateView then pushes the new rows to the client.
        view.getModel().beginInit();
        view.getModel().deleteEntryData(this.schemeEntryKey);
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            ((AbstractFormDataModel)view.getModel()).batchCreateNewEntryRow(this.schemeEntryKey, vs);
        }
        view.getModel().endInit();
        view.updateView(this.schemeEntryKey);

    }

    /**
     * 
     * 默认选中方案
     * 
     */

    public void setDefaultScheme() {
        // isinit is put into the page cache after the first run, so later calls on the same page
        // return at once; an empty grid also returns and leaves no snapshot.
        String isInit = view.getPageCache().get("isinit");
        int entryRowCount = view.getModel().getEntryRowCount(this.schemeEntryKey);
        if (isInit != null || entryRowCount < 1) {
            return;
        }
        // 设置默认查询方案
        EntryGrid entryGrid = view.getControl(this.schemeEntryKey);
        entryGrid.selectRows(0);
        // The flag stores an empty string, which is still non-null and so blocks later runs.
        view.getPageCache().put("isinit", "");
        // 页面从无到有，不会触发设置方案， 记录下
        DynamicObject formDataEntityDyc = view.getModel().getDataEntity(true);
        // Snapshot of the form as first shown; resetScheme and addScheme restore fields from it.
        String schemeStr = toJson(formDataEntityDyc);
        view.getPageCache().put(INIT_SCHEMESTR_CACHE, schemeStr);
    }

    /**
     * 
     * 方案-保存方案
     * 
     */

    public DynamicObject saveScheme() {
        DynamicObject formDataEntityDyc = view.getModel().getDataEntity(true);
        // The selected grid row supplies the record id; a missing or zero id, or the add flag in
        // the page cache, marks the save as new.
        int currentRow = view.getModel().getEntryCurrentRowIndex(this.schemeEntryKey);
        Object selSchemeId = view.getModel().getValue(this.schemeIdField_entry, currentRow);
        // 首选判是否是新增保存
        boolean isNew = selSchemeId == null || selSchemeId.equals(0L)
            || view.getPageCache().get(IS_ADD_SCHEME_CACHE_KEY) != null;
        // 选择方案范围内修改为其他方案
        String setSchemeName = formDataEntityDyc.getString(this.schemeNameField_set);
        Object entrySchemeName = view.getModel().getValue(this.schemeNameField_entry, currentRow);
        // Renaming also forces a new record. With row "Q1" selected and "Q2" typed into the name
        // field, a new "Q2" scheme is saved and "Q1" stays unchanged.
        if (!setSchemeName.equals(entrySchemeName)) {
            isNew = true;
        }
        DynamicObject schemeDyc = buildSchemeDyc(selSchemeId, isNew);
        // 锁
        String lockKey = formId + schemeDyc.getString("name");
        // The key joins the form key and the scheme name, so two saves of the same name on the
        // same form run the duplicate check and the save one after the other.
        try (DLock lock = DLock.create(lockKey, "macc-QuerySchemeHolder");) {
            lock.lock();
            // 保存时检查表中是否已存在同样名称的方案，以保存时间作为切面;
            checkHasSameNameScheme(schemeDyc);
            // 调用单据操作，保存方案
            invokeSaveScheme(new DynamicObject[] {schemeDyc});// 保存方案
        }
        // 设为默认方案
        if (schemeDyc.getBoolean("isdefault")) {
            // Other grid rows flagged default are cleared only after this save succeeds, and their
            // records are then saved with isdefault false.
            setOtherSchemeNotDefault(schemeDyc.getPkValue());
        }
        // 删除现有方案， 重新插入到最前面
        if (!isNew) {
            // An updated scheme's old row is removed here, and a row is created again below with
            // the saved values, which moves it toward the top.
            view.getModel().deleteEntryRow(this.schemeEntryKey, currentRow);
        }
        DynamicObjectCollection formSchemeDycs =
            formDataEntityDyc.getDynamicObjectCollection(this.schemeEntryKey);
        // The insert position keeps a default scheme at the top. With rows [A (default), B] the
        // saved scheme goes to index 1, giving [A, new, B]; with [B, C] it goes to index 0. An
        // empty grid gets a newly created row instead.
        int index;
        // 插入默认方案位置
        if (formSchemeDycs.isEmpty()) {
            index = view.getModel().createNewEntryRow(this.schemeEntryKey);
        } else {
            if (!formSchemeDycs.get(0).getBoolean(this.schemeIsdefaultField_entry)) {
                index = 0;
            } else {
                index = 1;
            }
            view.getModel().insertEntryRow(this.schemeEntryKey, index);
        }
        view.getModel().setValue(this.schemeNameField_entry, schemeDyc.get("name"), index);
        view.getModel().setValue(this.schemeIsdefaultField_entry, schemeDyc.get("isdefault"), index);
        // Writing the primary key into the row means a later save of this row loads and updates
        // the same record instead of creating one.
        view.getModel().setValue(this.schemeIdField_entry, schemeDyc.getPkValue(), index);
        // 选中该行并更新界面显示
        EntryGrid entryGrid = view.getControl(this.schemeEntryKey);
        entryGrid.selectRows(index);
        view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);
        // 数据不需要重新设置界面数据
        view.getModel().setDataChanged(false);
        return schemeDyc;
    }

    /**
     * 
     * 检查表中是否已存在同样名称的方案
     * 
     * @param schemeDyc
     */

    private void checkHasSameNameScheme(DynamicObject schemeDyc) {
        // All four filters must match: same form, same name, same app and a different id. Because
        // of the id filter, resaving a scheme under its own name does not conflict with itself.
        QFilter formIdFilter = new QFilter("formid", "=", formId);
        QFilter nameFilter = new QFilter("name", "=", schemeDyc.getString("name"));
        QFilter idFilter = new QFilter("id", "!=", schemeDyc.getPkValue());
        // A same-named scheme of the same appnum is a conflict, whoever owns it.
        QFilter appnumFilter =
            new QFilter("appnum", "=", view.getFormShowParameter().getAppId());
        boolean isHasSameNameScheme = QueryServiceHelper.exists(SCHEME_ENTITY,
            new QFilter[] {formIdFilter, nameFilter, idFilter, appnumFilter});
        if (isHasSameNameScheme) {
            String msg = ResManager.loadKDString("保存方案失败，%1$s: “名称” 重复或已被其他用户使用。",
                "QuerySchemeHolder_0", "fi-cal-formplugin");
            // The localized message has a %1$s placeholder, which is filled with the scheme name.
            msg = String.format(msg, schemeDyc.getString("name"));
            throw new KDBizException(msg);
        }
    }

    /**
     * 
     * 调用单据操作保存方案
     * 
     * @param schemeDycs
     */

    private void invokeSaveScheme(DynamicObject[] schemeDycs) {
        OperateOption option = OperateOption.create();
        // The save runs through the platform save operation, with the ishasright variable set to
        // "true" on its options.
        option.setVariableValue("ishasright", "true");
        OperationResult result =
            OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, schemeDycs, option);
        // Error and validation messages are joined one per line; when a failed result has none,
        // its overall message is used. In either case a KDBizException stops the caller.
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("保存方案失败：", "QuerySchemeHolder_1",
                "macc-aca-formplugin"));
            for (IOperateInfo err : errors) {
                msg.append(err.getMessage()).append('\n');
            }
            if (errors.isEmpty()) {
                msg.append(result.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 
     * 封装保存功能的saveDycs数据
     * 
     * @param selSchemeId
     * @param isNew
     * @return
     */

    private DynamicObject buildSchemeDyc(Object selSchemeId, boolean isNew) {
        // The record's name comes from the name field. An existing id whose record no longer loads
        // falls back to a new record with a fresh id.
        final DynamicObject formDataEntityDyc = view.getModel().getDataEntity(true);
        String name = formDataEntityDyc.getString(this.schemeNameField_set);
        DynamicObject schemeDyc;
        // 获取需要保存的查询数据
        if (isNew) {
            schemeDyc = createSchemeDyc(name);
        } else {
            DynamicObject[] schemeDycs = BusinessDataServiceHelper.load(new Object[] {selSchemeId},
                EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
            if (schemeDycs.length > 0) {
                schemeDyc = schemeDycs[0];
            } else {
                schemeDyc = createSchemeDyc(name);
            }
        }

        // The snapshot is taken from the live form entity, so toJson clears the removeEntities
        // collections on that same entity.
        String schemeStr = toJson(formDataEntityDyc);
        schemeDyc.set("name", name);
        schemeDyc.set("formid", formId);
        schemeDyc.set("modifier", RequestContext.get().getCurrUserId());
        // Only records loaded from the database get a new modify time here; new records already
        // carry the creation time set in createSchemeDyc.
        if (schemeDyc.getDataEntityState().getFromDatabase()) {
            schemeDyc.set("modifytime", new Date());
        }
        schemeDyc.set("schemestr_tag", schemeStr);
        schemeDyc.set("appnum", view.getFormShowParameter().getAppId());
        // An empty default field key leaves the record's isdefault as it was loaded, or unset.
        if (!this.isDefaultField_set.isEmpty()) {
            schemeDyc.set("isdefault", formDataEntityDyc.getBoolean(this.isDefaultField_set));
        }
        return schemeDyc;
    }

    /**
     * 
     * 删除方案
     * 
     */

    public void deleteScheme() {
        // Only the first selected row is deleted; with no selection nothing happens.
        int[] selectRows = ((EntryGrid)view.getControl(this.schemeEntryKey)).getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        int currentRow = selectRows[0];
        Long schemeId = (Long)view.getModel().getValue(this.schemeIdField_entry, currentRow);
        // The grid row is removed before the record is deleted by id.
        view.getModel().deleteEntryRow(this.schemeEntryKey, currentRow);
        DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[] {new QFilter("id", "=", schemeId)});
    }

    /***
     * 
     * 新增方案
     * 
     */

    public void addScheme() {
        // Selecting row -1 clears the grid selection so no existing scheme stays selected, and the
        // page cache flag makes the next save create a record.
        isAddScheme = true;
        EntryGrid entryGrid = view.getControl(this.schemeEntryKey);
        entryGrid.selectRows(-1);
        resetScheme();
        view.getPageCache().put(IS_ADD_SCHEME_CACHE_KEY, "");
    }

    /**
     * 
     * 重置方案
     * 
     */

    public void resetScheme() {
        // While isAddScheme is true, setDbValue2FomValue writes each plain field's default value
        // instead of the snapshot value; entry rows are still rebuilt from the snapshot.
        isAddScheme = true;
        String filterSchemeStr = view.getPageCache().get(INIT_SCHEMESTR_CACHE);
        // If no snapshot was cached, toDynamicObject returns an empty object of the form type.
        DynamicObject dbFormDataDyc = toDynamicObject(filterSchemeStr);
        setDbValue2FomValue(dbFormDataDyc);
        view.updateView(this.filter_split);
    }

    /**
     * 
     * 新建方案对象
     * 
     * @param name
     * @return
     */

    private DynamicObject createSchemeDyc(final String name) {
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
        DynamicObject schemeDyc = new DynamicObject(dataEntityType);
        Date now = new Date();
        // The number field copies the name. The id comes from DB.genLongId for the entity's table
        // alias, so the primary key is known before saving.
        schemeDyc.set("number", name);
        schemeDyc.set("creator", RequestContext.get().getCurrUserId());
        schemeDyc.set("createtime", now);
        schemeDyc.set("modifytime", now);
        schemeDyc.set("status", "C");
        schemeDyc.set("enable", "1");
        schemeDyc.set("appnum", view.getFormShowParameter().getAppId());
        schemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
        return schemeDyc;
    }

    private void setOtherSchemeNotDefault(Object selSchemeId) {
        // Only rows present in the grid are examined; each other row flagged default is cleared on
        // screen and its id is collected.
        int entryRowCount = view.getModel().getEntryRowCount(this.schemeEntryKey);
        Set<Object> schemeIds = new HashSet<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            Object schemeId = view.getModel().getValue(this.schemeIdField_entry, i);
            Boolean isDefault =
                (Boolean)view.getModel().getValue(this.schemeIsdefaultField_entry, i);
            if (isDefault && !schemeId.equals(selSchemeId)) {
                schemeIds.add(schemeId);
                view.getModel().setValue(this.schemeIsdefaultField_entry, false, i);
                view.updateView(this.schemeIsdefaultField_entry, i);
            }
        }
        // The collected records are loaded, flagged not default and saved directly through
        // SaveServiceHelper, not through the save operation used for the edited scheme.
        DynamicObject[] otherSchemeDycs = BusinessDataServiceHelper.load(schemeIds.toArray(),
            EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
        for (DynamicObject otherSchemeDyc : otherSchemeDycs) {
            otherSchemeDyc.set("isdefault", false);
        }
        SaveServiceHelper.save(otherSchemeDycs);
    }

    /**
     * 
     * 获取方案
     * 
     * @param schemeId
     * @return
     */

    public DynamicObject getScheme(Long schemeId) {
        DynamicObject schemeDyc = null;
        QFilter idf = new QFilter("id", "=", schemeId);
        // Returns a plain query row with id, name, isdefault and schemestr_tag, or null when no
        // record has that id.
        DynamicObjectCollection schemeDycs = QueryServiceHelper.query(getClass().getName(),
            SCHEME_ENTITY, "id,name,isdefault,schemestr_tag", idf.toArray(), null);
        if (schemeDycs.size() > 0) {
            schemeDyc = schemeDycs.get(0);
        }
        return schemeDyc;
    }

    /**
     * 
     * 获取方案列表
     * 
     * @return
     */

    private DynamicObjectCollection getSchemeDycsByUser() {
        // Only schemes created by the current user for this form and app are listed.
        QFilter formIdf = new QFilter("formid", "=", formId);
        QFilter curUserf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        QFilter appnumf =
            new QFilter("appnum", "=", view.getFormShowParameter().getAppId());
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(formIdf);
        filters.add(curUserf);
        filters.add(appnumf);
        // Sorted with the default first, then by newest modify time. A default scheme and two
        // others last edited on Monday and Tuesday come out as default, Tuesday, Monday.
        return QueryServiceHelper.query(getClass().getName(),
            SCHEME_ENTITY, "id,name,isdefault,schemestr", filters.toArray(new QFilter[0]),
            "isdefault desc,modifytime desc");
    }

    /**
     * 
     * 切换查询方案
     * 
     * @param row
     */
    public void setScheme(int row) {
        // Switching rows loads the scheme and then clears the dirty flag, since filling the fields
        // from a scheme is not an edit.
        Long schemeId = (Long)view.getModel().getValue(this.schemeIdField_entry, row);
        setScheme(schemeId);
        view.getModel().setDataChanged(false);
    }

    public void setScheme(Long schemeId) {
        // A null or zero id, as in a blank row, or an id with no record, leaves the form
        // unchanged.
        if (schemeId == null || schemeId.equals(0L)) {
            return;
        }
        DynamicObject schemeDyc = getScheme(schemeId);
        if (schemeDyc == null) {
            return;
        }
        String filterSchemeStr = schemeDyc.getString("schemestr_tag");
        DynamicObject dbFormDataDyc = toDynamicObject(filterSchemeStr);
        setDbValue2FomValue(dbFormDataDyc);
        // After the fields are refilled, the name and default fields are set from the record
        // itself, not from its snapshot.
        view.updateView(this.filter_split);
        // 设置方案名称和是否缺省方案
        view.getModel().setValue(this.schemeNameField_set, schemeDyc.get("name"));
        view.getModel().setValue(this.isDefaultField_set, schemeDyc.get("isdefault"));
        view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);
        // 如果需要选中，需要再所有值设置完成后调用
        selectEntryRows(filterSchemeStr);
    }

    /**
     * 
     * 获取当前方案Id
     * 
     * @return
     */

    public Long getCurSchemeId() {
        // A grid with no current row yields a null value, which is returned as 0.
        int currentRow = view.getModel().getEntryCurrentRowIndex(this.schemeEntryKey);
        Object curSchemeId = view.getModel().getValue(this.schemeIdField_entry, currentRow);
        if (curSchemeId == null) {
            curSchemeId = 0L;
        }
        return (Long)curSchemeId;
    }

    /**
     * 
     * 递归设置表体内集合分录的值
     * 
     * @param dbFormDataDyc
     */
    @SuppressWarnings("deprecation")
    private void setDbValue2FomValue(DynamicObject dbFormDataDyc) {
        // Fields of the root control are filled first at row index 0; entries are then rebuilt one
        // by one.
        MainEntityType newFormDataEntityType = view.getModel().getDataEntityType();
        FormRoot rootControl = (FormRoot)view.getRootControl();
        setDbValue2FomValue(rootControl, dbFormDataDyc, newFormDataEntityType, 0);
        view.getModel().beginInit();
        // The form key and the scheme list key are added to removeEntities so both are skipped
        // below and the scheme list keeps its rows.
        this.removeEntities.add(this.formId);
        this.removeEntities.add(this.schemeEntryKey);
        Map<String, EntityType> allEntities = newFormDataEntityType.getAllEntities();
        for (Entry<String, EntityType> item : allEntities.entrySet()) {
            if (removeEntities.contains(item.getKey())) {
                continue;
            }
            if (notSaveFields.contains(item.getKey())) {
                continue;
            }
            // Each remaining entry is emptied and recreated with as many rows as the stored entry
            // has; an empty stored entry leaves it empty. For three stored rows, rows 0 to 2 are
            // created, and each is filled from the matching stored row through the entry's own
            // control.
            DynamicObjectCollection dbEntryDycs = dbFormDataDyc.getDynamicObjectCollection(item.getKey());
            view.getModel().deleteEntryData(item.getKey());
            if (dbEntryDycs.isEmpty()) {
                continue;
            }
            view.getModel().batchCreateNewEntryRow(item.getKey(), dbEntryDycs.size());
            for (int i = 0; i < dbEntryDycs.size(); i++) {
				setDbValue2FomValue((Container) view.getControl(item.getKey()), dbEntryDycs.get(i),
						item.getValue(), i);
            }
        }
        view.getModel().endInit();
    }

    /**
     * 
     * 将方案数据中容器内字段的值设置到界面
     * 
     * @param container
     * @param dbFormDataDyc
     * @param newFormDataEntityType
     * @param index
     */

    private void setDbValue2FomValue(Container container, DynamicObject dbFormDataDyc,
        DynamicObjectType newFormDataEntityType, int index) {
        // A property is written only if a field control inside the container shows it and the
        // stored type also has it; other properties are ignored.
        Set<String> keySet = new HashSet<>(16);
        initFilterFieldKeySet(keySet, container);
        DataEntityPropertyCollection dbProps =
            dbFormDataDyc.getDynamicObjectType().getProperties();
        for (IDataEntityProperty formProps : newFormDataEntityType.getProperties()) {
            if (!keySet.contains(formProps.getName())) {
                continue;
            }
            if (!dbProps.containsKey(formProps.getName())) {
                continue;
            }
            Object val = dbFormDataDyc.get(formProps.getName());
            // In add or reset mode a FieldProp takes its default value, and the stored value is
            // discarded.
            if (isAddScheme && formProps instanceof FieldProp) {
                val = ((FieldProp)formProps).getDefValue();
            }
            // Fields named in notSaveFields are never written back.
            if (!notSaveFields.contains(formProps.getName())) {
                view.getModel().setValue(formProps.getName(), val, index);
            }
        }
    }

    /**
     * 
     * 主对象和集合对象转json字符串， 并返入到map中 </br>
     * 转换前去除removeEntities中的实体集合及notSaveFields中的分录集合；
     * 
     * 
     * 返回数据为json:<code>
     * {
     * 	"custfilters":主实体json字符串,
     * 	"custselectrows":{"实体标识":[选中行索引1，选中行索引2]}
     * }
     * </code>
     * 
     * @return
     */

    @SuppressWarnings("rawtypes")
    private String toJson(DynamicObject filterObj) {
        // The form key's metadata decides which notSaveFields names are entries.
        Map<String, EntityType> allEntities =
            EntityMetadataCache.getDataEntityType(this.formId).getAllEntities();
        // Collections named in removeEntities are cleared on the passed object and are not
        // refilled afterwards.
        for (String removeEntity : this.removeEntities) {
            filterObj.getDynamicObjectCollection(removeEntity).clear();
        }
        Map<String, List<DynamicObject>> entityMap = new HashMap<String, List<DynamicObject>>();
        // Entries listed in notSaveFields are copied aside and cleared for serialization, then
        // added back. The form keeps their rows, but the JSON omits them.
        for (String notSaveEntity : this.notSaveFields) {
            if (allEntities.get(notSaveEntity) instanceof EntryType) {
                List<DynamicObject> entry = new ArrayList<DynamicObject>(10);
                DynamicObjectCollection entryCol =
                    filterObj.getDynamicObjectCollection(notSaveEntity);
                for (int i = 0; i < entryCol.size(); i++) {
                    entry.add(entryCol.get(i));
                }
                entityMap.put(notSaveEntity, entry);
                filterObj.getDynamicObjectCollection(notSaveEntity).clear();
            }
        }
        DynamicObjectSerializationBinder binder =
            new DynamicObjectSerializationBinder(filterObj.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Locale values are written in full, and the binder is not limited to database properties.
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        String filterStr = jser.serializeToString(filterObj, null);
        for (Entry<String, List<DynamicObject>> entry : entityMap.entrySet()) {
            DynamicObjectCollection entryCol =
                filterObj.getDynamicObjectCollection(entry.getKey());
            for (DynamicObject dyn : entry.getValue()) {
                entryCol.add(dyn);
            }
        }
        Map<String, Object> param = new HashMap<String, Object>(16);
        param.put(CUST_FILTERS, filterStr);
        Map<String, EntityType> entityEntitypeMap = EntityMetadataCache
            .getDataEntityType(filterObj.getDataEntityType().getName()).getAllEntities();
        Map<String, int[]> entrySelRowsMap = new HashMap<>(16);
        // For every entry other than the scheme list, the selected row indexes of its grid control
        // are stored under the entry key.
        for (Entry<String, EntityType> entityTypeEntry : entityEntitypeMap.entrySet()) {
            if (entityTypeEntry
                .getValue() instanceof EntryType&& !this.schemeEntryKey.equals(entityTypeEntry.getKey())) {
                int[] selectRows =
                    ((EntryGrid)view.getControl(entityTypeEntry.getKey())).getSelectRows();
                entrySelRowsMap.put(entityTypeEntry.getKey(), selectRows);
            }
        }
        param.put(CUST_SELECTROWS, entrySelRowsMap);
        return SerializationUtils.toJsonString(param);
    }

    /**
     * 
     * 序列化成DynamicObject对象 </br>
     * 从custfilters中获取主实体数据 </br>
     * 
     * 方案数据为json:<code> 
     * {
     * 	"custfilters":主实体json字符串,
     * 	"custselectrows":{"实体标识":[选中行索引1，选中行索引2]}
     * }
     * </code>
     * 
     * @return
     */

    @SuppressWarnings("unchecked")
    private DynamicObject toDynamicObject(String schemeJson) {
        // An empty or null string yields a new empty object of the form type.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(type);
        }
        Map<String, Object> filterMap =
            (Map<String, Object>)SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        // Only custfilters is read here; custselectrows is applied later by selectEntryRows.
        String custfilters = (String)filterMap.get(CUST_FILTERS); // 主对象数据
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject fromDataDyc =
            (DynamicObject)jser.deserializeFromString(custfilters, null);
        // Referenced data of the restored object is loaded before the object is written to the
        // form.
        BusinessDataReader.loadRefence(new DynamicObject[] {fromDataDyc}, type);
        return fromDataDyc;
    }

    /**
     * 
     * 不能直接初始化FilterFieldKeySet， 需要自递归
     * 
     * @param keySet
     * @param container
     */

    private void initFilterFieldKeySet(Set<String> keySet, Container container) {
        // A date range control adds its start and end field keys and is tested before FieldEdit.
        // Other field controls add their own key, and nested containers are walked recursively.
        for (Control control : container.getItems()) {
            if (control instanceof DateRangeEdit) {
                DateRangeEdit rangeEdit = (DateRangeEdit)control;
                keySet.add(rangeEdit.getStartDateFieldKey());
                keySet.add(rangeEdit.getEndDateFieldKey());
            } else if (control instanceof FieldEdit) {
                keySet.add(control.getKey());
            } else if (control instanceof Container) {
                initFilterFieldKeySet(keySet, (Container)control);
            }
        }
    }

    /**
     * Field and entry keys can be replaced. Set them before the first method that reads them, such
     * as initSchemesList.
     */
    public void setIsDefaultField_set(String isDefaultField_set) {
        this.isDefaultField_set = isDefaultField_set;
    }

    public void setSchemeNameField_set(String schemeNameField_set) {
        this.schemeNameField_set = schemeNameField_set;
    }

    public void setSchemeEntryKey(String schemeEntryKey) {
        this.schemeEntryKey = schemeEntryKey;
    }

    public void setSchemeIdField_entry(String schemeIdField_entry) {
        this.schemeIdField_entry = schemeIdField_entry;
    }

    public void setSchemeNameField_entry(String schemeNameField_entry) {
        this.schemeNameField_entry = schemeNameField_entry;
    }

    public void setSchemeIsdefaultField_entry(String schemeIsdefaultField_entry) {
        this.schemeIsdefaultField_entry = schemeIsdefaultField_entry;
    }

    /**
     * 
     * 批量移除需要添加方案的分录
     * 
     * @param entities
     */
    public void removeEntities(Collection<String> entities) {
        // Takes the given names out of removeEntities, so those entities are stored and restored
        // again. setDbValue2FomValue adds the form and scheme list keys back on each call.
        this.removeEntities.removeAll(entities);
    }

    /**
     * 
     * 移除一个分录(如果需要剔除的集合更换了，但是已经被加入到removeEntities后，需要先移除)
     * 
     * @param entity
     */

    public void removeEntities(String entity) {
        this.removeEntities.remove(entity);
    }

    /**
     * 
     * 批量添加需要剔除的集合
     * 
     * @param entitys
     */

    public void addRemoveEntities(List<String> entitys) {
        // Names added here are cleared from the form entity by toJson and skipped when restoring.
        this.removeEntities.addAll(entitys);
    }

    public void addNotSaveFields(String entity) {
        // Names listed here are skipped when restoring values; entries among them are also left
        // out of the JSON, while the form keeps their rows.
        this.notSaveFields.add(entity);
    }

    public void setFilter_split(String filter_split) {
        // Key of the control that is refreshed after a scheme is restored or reset.
        this.filter_split = filter_split;
    }

    /**
     * Reads custselectrows and reselects the stored rows of each grid. Keys that are not entry
     * grids and empty lists are skipped, and with no custselectrows nothing is selected.
     */
    @SuppressWarnings("unchecked")
    private void selectEntryRows(String filterSchemeStr) {
        Map<String, Object> filterMap =
            (Map<String, Object>)SerializationUtils.fromJsonString(filterSchemeStr, HashMap.class);
        Map<String, List<Integer>> entrySelRowsMap =
            (Map<String, List<Integer>>)filterMap.get(CUST_SELECTROWS);
        if (entrySelRowsMap != null) {
            for (Entry<String, List<Integer>> entrySelRowsEntry : entrySelRowsMap.entrySet()) {
                Control entryGrid = view.getControl(entrySelRowsEntry.getKey());
                if (entryGrid instanceof EntryGrid) {
                    List<Integer> selectRowIndexs = entrySelRowsEntry.getValue();
                    if (selectRowIndexs.isEmpty()) {
                        continue;
                    }
                    // The stored index list is copied into an int array for selectRows.
                    int[] selectRowIndexArrays = new int[selectRowIndexs.size()];
                    for (int i = 0; i < selectRowIndexs.size(); i++) {
                        selectRowIndexArrays[i] = selectRowIndexs.get(i);
                    }
                    ((EntryGrid)entryGrid).selectRows(selectRowIndexArrays, 0);
                }
            }
        }
    }
}
