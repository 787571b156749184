/* Stand-in for the ERP platform: a conversion plug-in; the push calls its events in order: initVariable,
 * beforeBuildRowCondition, afterConvert. */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private OperateOption option;
    private ConvertRuleElement rule;

    /** Called by the host before the first event. */
    public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** The push's custom parameters as variables. */
    public OperateOption getOption() {
        return option;
    }

    /** Set by the host with initialize: the rule the push runs. */
    public void setRule(ConvertRuleElement rule) {
        this.rule = rule;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
