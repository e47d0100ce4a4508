/*
 * Customises a bill list for cost accounting. Rows are ordered newest bill number and effective
 * date first, an effective-status filter column is added, and the cost-account filter's drop-down
 * is filled from sca_startstdcost rows enabled for the chosen organisations. beforeItemClick
 * screens toolbar clicks: tblnew needs a non-zero organisation from the page cache, and forcedel
 * on selected rows first asks for confirmation. The answer arrives in confirmCallBack, which
 * force-deletes the selected rows' primary keys through ForceDelHelper and then refreshes the
 * billlistap list.
 */
package kd.macc.aca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.EffectiveHelper;
import kd.macc.cad.common.helper.ForceDelHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProAllocStdList extends BaseOrgAndCostAccountListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String orderBy = e.getOrderBy();
		if (StringUtils.isNotBlank(orderBy)) {
			// The fixed keys go after any sort already chosen, so that sort stays primary; e.g.
			// "createtime asc" becomes "createtime asc,billno desc,effectdate desc".
			orderBy = orderBy.concat(",").concat("billno desc").concat(",effectdate").concat(" desc");
		} else {
			orderBy = "billno desc,effectdate desc";
		}
		e.setOrderBy(orderBy);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		EffectiveHelper.buildEffectStatusFilterColumn(args);
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("tblnew");
	}
    
	@Override
	protected void resetCostAccount(CommonFilterColumn commonFilterColumn,List<Object> orgIdList) {
		List<ComboItem>listcomitem = commonFilterColumn.getComboItems();
		// The old items are cleared first, so when no account qualifies the column keeps an empty
		// list rather than the items it held before.
		listcomitem.clear();
	    List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
	    if (CollectionUtils.isEmpty(comboItems)) {
	      return;
	    }
	    commonFilterColumn.setComboItems(comboItems);
	}

	/**
	 * 更新当前核算组织对应的成本账簿数据源
	 *
	 * @return List<ComboItem>
	 */
	@Override
	protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIdList) {
		// Returns null, not an empty list, for no organisations or no matching rows;
		// resetCostAccount treats both alike through CollectionUtils.isEmpty.
		if (CadEmptyUtils.isEmpty(orgIdList)) {
			return null;
		} 
	    List<Long> orgList = new ArrayList<>(orgIdList.size());
	    for (Object object : orgIdList) {
	    	// Empty-string entries are skipped; any other entry is turned to text and parsed, e.g.
	    	// 1001 or "1001" gives 1001L, while non-numeric text throws NumberFormatException.
	    	if("".equals(object)) {
	    		continue;
	    	}
	      orgList.add(Long.parseLong(object + ""));
	    }
  
		QFilter filter = new QFilter("org", "in", orgList);
		// All three filters must match; each matching entry row yields one id/name pair, so one
		// account can come back more than once.
		QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter appNum =  new QFilter("appnum", "=", "aca");
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name", new QFilter[] { filter,isStartStdCostFilter,appNum }); 
	    if (CollectionUtils.isEmpty(costAccounts)) {
	      return null;
	    }
	    List<ComboItem> acctItems = new ArrayList<>();
	    costAccounts.forEach(costAccount -> {
	      ComboItem item = new ComboItem();
	      item.setCaption(new LocaleString(costAccount.getString("name")));
	      item.setValue(costAccount.getString("id"));
	      if (!acctItems.contains(item)) {
	        acctItems.add(item);
	      }
	    });
		return acctItems;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		if ("tblnew".equals(itemkey)) {
			// When the cache holds a JSON list, its first element replaces orgId; an empty list
			// leaves the raw cached text in place.
			String orgId = this.getPageCache().get(ORG_FIELD);
			if (!StringUtils.isEmpty(orgId)) {
				List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
				if (!CadEmptyUtils.isEmpty(orgList)) {
					orgId = (String) orgList.get(0);
				}
			}
			// Blank or "0" counts as no organisation, and cancelling the event stops the tblnew
			// click from going further.
			if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
				getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作。", "ProAllocStdList_0",
						"macc-aca-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		if("forcedel".equals(itemkey)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			// With nothing selected no confirmation is shown; deletion itself happens only in
			// confirmCallBack.
			if(CadEmptyUtils.isEmpty(selectedRows)) {
				return;
			}
			getView().showConfirm(ResManager.loadKDString("强制删除可能会导致有效期间不连续，是否继续？", "ProAllocStdList_1", "macc-aca-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("forcedel", this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if("forcedel".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			// Selected rows are read again when the answer arrives, and their primary keys go to
			// ForceDelHelper with this list's entity type and the form's app id.
			ForceDelHelper.forceDel(this.getBillEntityType(),selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), getView().getFormShowParameter().getAppId());
			BillList list = this.getView().getControl("billlistap");
			// Refreshes only when a billlistap control exists, so the deleted rows drop out of
			// view.
			if(list != null) {
				list.refresh();
			}
		}
	}

	protected EntityType getBillEntityType() {
		return ((IListView) this.getView()).getListModel().getDataEntityType();
	}
}
