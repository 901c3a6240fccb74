/*
 * Handles debt registration on two layouts: gm_debt_register keeps its fields in the header, and
 * gm_debt_register_dynamic keeps them per row of the debtregisterdetails entry. Clicking
 * guaranteedorgtext first checks that a guarantee contract and a guaranteed-party type are chosen.
 * It then opens a list of the contract's guaranteed parties of that type, and the close callback
 * writes the picked id to guaranteedorg and its name to the text field. A posted guaranteed-party
 * type is accepted only if the contract has it. Both checks treat the contract's ORG type as
 * TMCORG.
 */
package kd.tmc.gm.formplugin.common;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * 债务登记
 *
 */
public class DebtRegisterF7Edit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes the text field clickable, so picking happens through click and closedCallBack
        // rather than a bound basedata picker.
        this.addClickListeners("guaranteedorgtext");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if ("guaranteedorgtext".equals(key)) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // On any other form id both prechecks are skipped, but showF7 then finds no type and
            // opens nothing.
            if ("gm_debt_register_dynamic".equals(formId)) {
                // The row being edited supplies both the contract and the type.
                Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
                DynamicObject gmContract = (DynamicObject) this.getModel().getValue("gmbillno", rowIndex);
                if (EmptyUtil.isEmpty(gmContract)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“担保单据编号”", "DebtRegisterF7Edit_0", "tmc-gm-formplugin", new Object[0])));
                    return;
                }
                Object reGuaranteeType = this.getModel().getValue("reguaranteetype", rowIndex);
                if (EmptyUtil.isEmpty(reGuaranteeType)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“被担保人类型”", "DebtRegisterF7Edit_1", "tmc-gm-formplugin", new Object[0])));
                    return;
                }
            } else if ("gm_debt_register".equals(formId)) {
                DynamicObject gmContract = (DynamicObject) this.getModel().getValue("gmbillno");
                if (EmptyUtil.isEmpty(gmContract)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“担保单据编号”", "DebtRegisterF7Edit_0", "tmc-gm-formplugin", new Object[0])));
                    return;
                }
                Object reGuaranteeType = this.getModel().getValue("reguaranteetype");
                if (EmptyUtil.isEmpty(reGuaranteeType)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“被担保人类型”", "DebtRegisterF7Edit_1", "tmc-gm-formplugin", new Object[0])));
                    return;
                }
            }
            this.showF7(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("guaranteedorgtext".equals(key)) {
            Object newValue = changeSet[0].getNewValue();
            // Once the text is emptied, guaranteedorg is set to 0 so the stored id no longer
            // points at the org that was removed.
            if (EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue("guaranteedorg", 0L);
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIdx = e.getRowIndex();
        Object value = e.getValue();

        // rowIdx is used only on the dynamic layout. On the header layout the single fields are
        // read.
        if ("reguaranteetype".equals(key)) {
            DynamicObject gmContract = null;
            String formId = this.getView().getFormShowParameter().getFormId();
            if ("gm_debt_register_dynamic".equals(formId)) {
                gmContract = (DynamicObject) this.getModel().getValue("gmbillno", rowIdx);
            } else if ("gm_debt_register".equals(formId)) {
                gmContract = (DynamicObject) this.getModel().getValue("gmbillno");
            }
            // With no contract chosen there is nothing to check against, so any type is accepted.
            if (null == gmContract){
                return ;
            }
            QFilter qFilter = new QFilter("id", "=", gmContract.getPkValue());
            // Returns one row per guaranteed-party entry of the contract, keyed by the dotted
            // field path.
            DynamicObjectCollection guaranteedOrgDoList = QueryServiceHelper.query("gm_guaranteecontract", String.join(".", "entry_guaranteedorg", "b_reguaranteetype"), qFilter.toArray());
            // For example, contract entries ORG and other give the set {TMCORG, other}, so posting
            // TMCORG passes and posting ORG is cancelled.
            Set<String> reGuaranteeTypeSet = guaranteedOrgDoList.stream().map(g-> {
                if (GuaranteeTypeEnum.ORG.getValue().equals(g.getString(String.join(".", "entry_guaranteedorg", "b_reguaranteetype")))) {
                    return GuaranteeTypeEnum.TMCORG.getValue();
                } else {
                    return g.getString(String.join(".", "entry_guaranteedorg", "b_reguaranteetype"));
                }
            }).collect(Collectors.toSet());

            if (!reGuaranteeTypeSet.contains(value)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("担保合同【%s】不存在该被担保人类型。", "DebtRegisterF7Edit_2", "tmc-gm-formplugin", new Object[]{gmContract.getString("billno")}));
                // Redraws the field from the model, so the rejected choice is not left on screen.
                if ("gm_debt_register_dynamic".equals(formId)) {
                    this.getView().updateView("reguaranteetype", rowIdx);
                } else if ("gm_debt_register".equals(formId)) {
                    this.getView().updateView("reguaranteetype");
                }
            }
        }
    }


    /**
     * Reads the type and contract from the header or from the current entry row. An empty type, or
     * the type other, returns without opening a list.
     */
    private void showF7(String textField) {
        String formId = this.getView().getFormShowParameter().getFormId();
        String reGuaranteeType = null;
        DynamicObject gmContract = null;
        if ("gm_debt_register_dynamic".equals(formId)) {
            Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
            reGuaranteeType = (String) this.getModel().getValue("reguaranteetype", rowIndex);
            gmContract = (DynamicObject) this.getModel().getValue("gmbillno", rowIndex);
        } else if ("gm_debt_register".equals(formId)) {
            reGuaranteeType = (String) this.getModel().getValue("reguaranteetype");
            gmContract = (DynamicObject) this.getModel().getValue("gmbillno");
        }
        if (EmptyUtil.isEmpty(reGuaranteeType) || "other".equals(reGuaranteeType)) {
            return;
        }
        // The list form to open is chosen by the guaranteed-party type.
        ListShowParameter listShowParam = ShowFormHelper.createShowListForm(GuaranteeTypeEnum.getFormId(reGuaranteeType), false, 3, true);
        this.addCustomFilter(listShowParam, reGuaranteeType, gmContract);
        listShowParam.setCustomParam("orgFuncId", "08");
        // The text field key becomes the action id, which closedCallBack matches to recognise this
        // picker's return.
        CloseCallBack closeCallBack = new CloseCallBack(this, textField);
        listShowParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String type = e.getActionId();
        if ("guaranteedorgtext".equals(type)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            // Null when the list closes without a selection.
            if (selectedRowCol == null) {
                return;
            }
            // Only the first selected row is used, and its primary key is cast to Long.
            Long selectPk = (Long) selectedRowCol.get(0).getPrimaryKeyValue();
            String name = selectedRowCol.get(0).getName();
            // The id is written without a data-changed event, then the name is set normally.
            // propertyChanged therefore sees a non-empty text and does not reset guaranteedorg to
            // 0.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guaranteedorg", selectPk);
            this.getModel().setValue(type, name);
        }
    }

    /**
     * With no contract, no filter is added. Otherwise the list is limited to the contract's
     * guaranteed parties whose type matches after ORG is mapped to TMCORG. For example, with type
     * TMCORG and entries (ORG, 11), (TMCORG, 12) and (other, 13), the filter is id in {11, 12}.
     */
    protected void addCustomFilter(ListShowParameter lsp, String reGuaranteeType, DynamicObject gmContract) {
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        if (gmContract != null) {
            QFilter qFilter = new QFilter("id", "=", gmContract.getPkValue());
            DynamicObjectCollection guaranteedOrgDoList = QueryServiceHelper.query("gm_guaranteecontract", "entry_guaranteedorg.b_reguaranteetype,entry_guaranteedorg.b_guaranteedorg", qFilter.toArray());
            Set<Long> guaranteedOrgSet = new HashSet<>(guaranteedOrgDoList.size());
            if (EmptyUtil.isNoEmpty(guaranteedOrgDoList)) {
                for (DynamicObject guaranteedOrgDo : guaranteedOrgDoList) {
                    String guaranteedType = guaranteedOrgDo.getString("entry_guaranteedorg.b_reguaranteetype");
                    // Uses the same ORG-to-TMCORG mapping as beforeFieldPostBack, so the list and
                    // the type check agree.
                    guaranteedType = GuaranteeTypeEnum.ORG.getValue().equals(guaranteedType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaranteedType;
                    if (reGuaranteeType.equals(guaranteedType)) {
                        guaranteedOrgSet.add(guaranteedOrgDo.getLong("entry_guaranteedorg.b_guaranteedorg"));
                    }
                }
            }
            lspQFilter.add(new QFilter("id", "in", guaranteedOrgSet));
        }
    }
}
