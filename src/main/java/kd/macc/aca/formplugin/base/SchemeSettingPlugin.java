/*
 * Runs a form where users keep saved query schemes in an entry grid. Each event builds a new
 * QuerySchemeHolder, configured with the removed entities and unsaved fields given at
 * construction. New data loads the scheme list, binding applies the default scheme, row clicks
 * switch schemes, and successful save, delete, add and reset operations are passed to the holder.
 * Subclasses refresh the page through the reloadPageDyn and afterSelScheme hooks. Unless changeTip
 * is off, closing with unsaved changes asks for confirmation, and an isclose page-cache flag lets
 * a confirmed close through.
 */
package kd.macc.aca.formplugin.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener{

	private static final String SAVE_SCHEME_OP_KEY = "savescheme";
	private static final String DELETE_SCHEME_OP_KEY = "deletescheme";
	private static final String ADD_SCHEME_OP_KEY = "addscheme";
	private static final String RESET_SCHEME_OP_KEY = "resetcheme";
	protected static final String SCHEME_ENTRY_KEY = "scheme_entry";
	protected static final String SCHEME_CUT_KEY = "scheme_cut";
	private static final String BUTTONAP_KEY = "buttonap";
	/**
	 * Passed to every holder that getSchemeQueryHolder builds. This set and notSaveFields are
	 * filled only by the three-argument constructor.
	 */
	private Set<String> removeEntities = new HashSet<>(10);
	private Set<String> notSaveFields = new HashSet<>(10);

	// 当数据变动时，是否提示，默认是需要展示的
	private boolean changeTip = true;

	public SchemeSettingPlugin() {
	}

	/**
	 * Null collections are ignored, and the notSaveEntities argument fills notSaveFields. The
	 * no-argument constructor leaves both sets empty with changeTip on.
	 */
	public SchemeSettingPlugin(Collection<String> removeEntities, Collection<String> notSaveEntities, boolean changeTip) {
		if(removeEntities != null) {
			this.removeEntities.addAll(removeEntities);
		}
		if(notSaveEntities != null) {
			this.notSaveFields.addAll(notSaveEntities);
		}
		this.changeTip = changeTip;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The scheme list is loaded before subclasses refresh page data in reloadPageDyn.
		QuerySchemeHolder holder =getSchemeQueryHolder();
		holder.initSchemesList();
		reloadPageDyn();
	}
	
	/**
	 * A new holder is built on every call, so no holder instance is shared between events.
	 */
	protected QuerySchemeHolder getSchemeQueryHolder() {
		QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
		if(!CadEmptyUtils.isEmpty(notSaveFields)) {
			for(String entity : notSaveFields) {
				holder.addNotSaveFields(entity);
			}
		}
		if(!CadEmptyUtils.isEmpty(removeEntities)) {
			holder.addRemoveEntities(new ArrayList<>(removeEntities));
		}
		return holder;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		QuerySchemeHolder holder = getSchemeQueryHolder();
		// Applies the default scheme first, then lets subclasses react through afterSelScheme.
		holder.setDefaultScheme();
		afterSelScheme();
		//绑定数据后，数据预处理，需要清除更改，否则会无法退出
		getView().getModel().setDataChanged(false);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl(SCHEME_ENTRY_KEY);
		// The plugin itself receives both row clicks on the scheme grid and clicks on the default
		// button.
		entryGrid.addRowClickListener(this);
		Button defaultBtn = this.getView().getControl(BUTTONAP_KEY);
		defaultBtn.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// Reselects only the first selected row, so a selection of several rows narrows to one.
		// With no selection nothing happens.
		if (BUTTONAP_KEY.equals(source.getKey())) {
			EntryGrid entryGrid = this.getView().getControl(SCHEME_ENTRY_KEY);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				return;
			}
			// 选择默认方案
			entryGrid.selectRows(selectRows[0]);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		// Failed operations, and operations with no result, are ignored, so the holder is touched
		// only after the platform operation succeeded.
		if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
			return;
		}
		String opKey = event.getOperateKey();
		// 保存、删除成功时提示
		if(SAVE_SCHEME_OP_KEY.equals(opKey)) {
			QuerySchemeHolder holder = getSchemeQueryHolder();
			holder.saveScheme();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功", "SchemeSettingPlugin_0", "macc-aca-formplugin", new Object[0]));
		}else if(DELETE_SCHEME_OP_KEY.equals(opKey)) {
			int[] selectRows = ((EntryGrid) this.getView().getControl(SCHEME_ENTRY_KEY)).getSelectRows();
			// With no selected row, the operation's own message is suppressed, a tip is shown
			// instead and nothing is deleted.
			if (selectRows.length < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要删除的方案。", "SchemeSettingPlugin_1", "macc-aca-formplugin", new Object[0]));
				event.getOperationResult().setShowMessage(false);
				return;
			}
			QuerySchemeHolder holder = getSchemeQueryHolder();
			holder.deleteScheme();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("删除成功", "SchemeSettingPlugin_2", "macc-aca-formplugin", new Object[0]));
		}else if(ADD_SCHEME_OP_KEY.equals(opKey)) {
			// Add and reset change the scheme rows, so the page is refreshed through
			// reloadPageDyn.
			QuerySchemeHolder holder = getSchemeQueryHolder();
			holder.addScheme();
			reloadPageDyn();
		}else if(RESET_SCHEME_OP_KEY.equals(opKey)) {
			QuerySchemeHolder holder = getSchemeQueryHolder();
			holder.resetScheme();
			reloadPageDyn();
		}
	}
	

	@Override
	public void entryRowClick(RowClickEvent e) {
		String key = ((EntryGrid) e.getSource()).getKey();
		if(!SCHEME_ENTRY_KEY.equals(key)) {
			return;
		}
		try {
			// 切换方案期间置标记，结束后复位
			this.getPageCache().put(SCHEME_CUT_KEY, "1");
			QuerySchemeHolder holder = getSchemeQueryHolder();
			holder.setScheme(e.getRow());
		}finally {
			this.getPageCache().put(SCHEME_CUT_KEY, "0");
		}
		afterSelScheme();
		//点击分录后防止修订
		getView().getModel().setDataChanged(false);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);

		MessageBoxResult result = e.getResult();
		// Only the close confirmation is handled here. Yes stores isclose true and closes the
		// view, so the repeated beforeClosed lets it through. Cancel stores false, so the next
		// close asks again. Any other result stores true without closing the view.
		if (e.getCallBackId().equals("close")) {
			// true表示关闭，false表示不关闭
			boolean isClose = true;
			if (MessageBoxResult.Yes.equals(result)) {
				this.getView().getPageCache().put("isclose", String.valueOf(true));
				this.getView().close();
			} else if (MessageBoxResult.Cancel.equals(result)) {
				isClose = false;
			}
			this.getView().getPageCache().put("isclose", String.valueOf(isClose));
		}
	}

	/**
	 * When data changed and no confirmed close is pending, shows a save-type confirm with the
	 * model's change description and cancels the close. The answer arrives in confirmCallBack
	 * under the id close.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		if (!changeTip) {
			return;
		}
		// 数据是否改变
		boolean isDataChange = this.getModel().getDataChanged();
		// 是直接关闭方式
		boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
		if (isDataChange && !isClose) {
			Map<Integer, String> buttonCaptions = new HashMap<>();
			buttonCaptions.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "SchemeSettingPlugin_3", "macc-aca-formplugin", new Object[0]));
			buttonCaptions.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "SchemeSettingPlugin_4", "macc-aca-formplugin", new Object[0]));
			MessageBoxOptions buttonTypes = MessageBoxOptions.OKCancel;
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" + 
					"若不保存，将丢失这些更改。", "SchemeSettingPlugin_5", "macc-aca-formplugin", new Object[0]);
			this.getView().showConfirm(msg, this.getModel().getChangeDesc(), buttonTypes, ConfirmTypes.Save,
					callBackListener, buttonCaptions);
			e.setCancel(true);
		}
	}
	
	protected void reloadPageDyn() {
		// 由子类按需刷新页面
		
	}
	
	/**
	 * Hook called after the default scheme is applied on bind and after each row-click switch.
	 * Both callers then clear the data-changed flag, so edits made here do not trigger the close
	 * prompt.
	 */
	protected void afterSelScheme() {
		
	}



}
