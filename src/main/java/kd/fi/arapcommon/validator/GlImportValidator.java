/*
 * Checks bills that bring opening balances into the receivable or payable module against the
 * settlement organisation's setup and its general ledger before import. validate fills in a
 * missing organisation from the import option, then runs the initialisation check, the account
 * book and period checks, the add permission check and the numbering rule check for each bill. The
 * isAr field is set for each bill before chkAccountBook reads it, so the account book check must
 * run inside that same pass. Every failure is recorded as an error message on the bill, and one
 * bill can collect several.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.GLUtils;

/**
 * app期初单据（应付期初单、应收期初单）与总账的导入校验。
 * 1.判断初始化状态（结算组织是否进行了初始化设置）
 * 2.总账是否结束初始化，以及总账的启用期间范围；
 * 3.当前用户是否具有app期初单据的新增权限；
 * 4.单据是否有对应的编码规则；
 */
public class GlImportValidator extends AbstractValidator {
    
    /**
     * Overwritten for every bill in validate and read by chkAccountBook when it names the module
     * in the period range message, so it always reflects the bill currently being checked.
     */
    private boolean isAr;

    @Override
    public void validate() {
    	// 获取导入时选择的组织
    	DynamicObject p_useorg = null;
    	// The organisation chosen on the import screen is loaded once and used for every bill that
    	// has no organisation of its own.
    	if (this.getOption().containsVariable("useorg")) {
    		String s_useorg = this.getOption().getVariableValue("useorg");
    		p_useorg = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(s_useorg), "bos_org", "id, number, name");
    	}
        long userId = RequestContext.get().getCurrUserId();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String appId = info.getString("appid");
            // Any appid other than "ar", in any letter case, is treated as the payable side.
            this.isAr = "ar".equalsIgnoreCase(appId);

            DynamicObject useorg = info.getDynamicObject("useorg");
            if (useorg == null) {
            	useorg = p_useorg;
            	// The fallback is written back into the bill, so the organisation stays on the
            	// data that is imported after validation.
            	info.set("useorg", p_useorg);
            }
            // Reached when the bill has no organisation and the import option gave none either; no
            // other check can run without an organisation, so the bill is skipped.
            if (useorg == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“结算组织”为空，请维护。", "GlImportValidator_7", "fi-arapcommon"));
                continue;
            }
            long orgPk = (Long) useorg.getPkValue();
            String orgName = useorg.getString("name");

            // The settlement organisation's initialisation record is read from ar_init or ap_init
            // depending on the module.
            InitHelper init = new InitHelper(orgPk, isAr ? "ar_init" : "ap_init");
            // 组织未进行初始化或已初始化完成
            boolean chkError = this.checkInit(dataEntity, init, orgName);
            // checkInit returns true on error, so the ledger checks only run for an organisation
            // that has been set up and is still initialising.
            if (!chkError) {
                // 会计主账簿不存在或未启用，且未结束初始化
                //  应收应付、总账的期间类型不一致
                //  启用期间范围：！应收应付启用期间 >= GL启用期间 && <= GL当前期间
                chkAccountBook(dataEntity, init, orgPk, orgName);
            }
            // 当前用户对于app期初单据在对应结算组织的新增权限
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entry");
            // The permission and numbering rule checks run even when the initialisation checks
            // failed, so one bill can report all of its problems at once.
            chkBillPerm(dataEntity, entries, userId, orgPk, orgName, appId);
            checkNumberRule(dataEntity,orgPk,entries);
        }
    }
    private void checkNumberRule(ExtendedDataEntity dataEntity,long org,DynamicObjectCollection entries){
    	// A set is used so that each target entity is checked once, however many mapping rows name
    	// it.
    	Set<String> entityKeys = entries.stream().map(e -> e.getString("e_entityobject")).collect(Collectors.toSet());
		for (String entityKey : entityKeys) {
			DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityKey);
    		// An empty bill of the target entity is built only so the numbering rule service can
    		// be asked whether a rule applies to it for this organisation.
    		boolean hasNumber = CodeRuleServiceHelper.isExist(entityKey,newBill,org+"");
			if(!hasNumber){
				MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
    			String message = ResManager.loadKDString("%s无对应编码规则，请先设置编码规则再导入。", "GlImportValidator_8", "fi-arapcommon", dt.getDisplayName().getLocaleValue());
    			this.addErrorMessage(dataEntity, message);
			}
		}
    }
    
    /**
     * 判断单个结算组织，是否已经进行了初始化操作
     *  error: 未进行初始化设置 || 初始化已完成; correct: 已设置，且未完成初始化
     */
    protected boolean checkInit(ExtendedDataEntity dataEntity, InitHelper init, String orgName) {
        String message = null;
        // No initialisation record was found for the organisation.
        if (ObjectUtils.isEmpty(init.getInitId())) {
            message = ResManager.loadKDString("结算组织“%s”没有进行初始化设置，请维护。", "GlImportValidator_0", "fi-arapcommon", orgName);
        } else if (init.isFinishInit()) {
            message = ResManager.loadKDString("结算组织“%s”已经初始化完成，不能导入期初单据。", "GlImportValidator_1", "fi-arapcommon", orgName);
        }
        // True means an error was added; the caller uses it to skip chkAccountBook.
        boolean chkErr = message != null;
        if (chkErr) {
            this.addErrorMessage(dataEntity, message);
        }
        return chkErr;
    }

    /**
     * 判断单个结算组织的总账是否已结束初始化，以及应收应付、总账的期间类型是否一致，以及启用期间范围
     */
    protected void chkAccountBook(ExtendedDataEntity dataEntity, InitHelper init, long orgPk, String orgName) {
        // 会计主账簿不存在或未启用
        DynamicObject accountBook = GLUtils.getAccountBook4Master(orgPk);
        // Without a master account book the later checks have nothing to compare with, so the
        // method stops here.
        if (ObjectUtils.isEmpty(accountBook)) {
            String message = ResManager.loadKDString("结算组织“%s”的会计主账簿不存在或未启用，请维护。", "GlImportValidator_2", "fi-arapcommon", orgName);
            this.addErrorMessage(dataEntity, message);
            return;
        }
        
        // 总账未结束初始化
        if (!accountBook.getBoolean("isendinit")) {	// 总账初始化结束
            String message = ResManager.loadKDString("结算组织“%s”总账没有结束初始化。", "GlImportValidator_3", "fi-arapcommon", orgName);
            this.addErrorMessage(dataEntity, message);
            return;
        }
        
        // 应收应付、总账的期间类型不一致
        if (!Objects.equals(init.getPeriodType().getPkValue(), accountBook.getLong("periodtype.id"))) {
            String message = ResManager.loadKDString("结算组织“%s”会计主账簿的期间类型与结算组织不一致，请修改。", "GlImportValidator_4", "fi-arapcommon", orgName);
            this.addErrorMessage(dataEntity, message);
        }

        // 启用期间范围：！应收应付启用期间 >= GL启用期间 && <= GL当前期间
        DynamicObject startPeriod = init.getStartPeriod();
        DynamicObject glStartPeriod = BusinessDataServiceHelper.loadSingleFromCache((Long) accountBook.getLong("startperiod.id"), "bd_period", "periodyear, periodnumber");
        DynamicObject glCurPeriod = BusinessDataServiceHelper.loadSingleFromCache((Long) accountBook.getLong("curperiod.id"), "bd_period", "periodyear, periodnumber");
        // The module's start period must lie between the ledger's start period and its current
        // period, both ends included. Example: ledger starts at period 1 and is now at period 5 of
        // the same year; a start period of 3 passes, while 6 fails.
        if (!PeriodHelper.afterEquals(startPeriod, glStartPeriod) || !PeriodHelper.beforeEquals(startPeriod, glCurPeriod)) {
            // The module's display name is put into the message so the user sees which module's
            // start period is out of range.
            String bizAppName = AppMetadataCache.getAppInfo(isAr ? "ar" : "ap").getName().getLocaleValue();
            String message = String.format(ResManager.loadKDString("结算组织“%1$s”的“%2$s”启用期间不在对应会计主账簿的启用期间与当前期间范围内，无法导入。"
                    , "GlImportValidator_5", "fi-arapcommon"),
                    orgName, bizAppName);
            this.addErrorMessage(dataEntity, message);
        }
    }

    /**
     * 校验当前用户是否具备新增权限
     */
    private void chkBillPerm(ExtendedDataEntity dataEntity, DynamicObjectCollection entries, long userId, long orgPk, String orgName, String appId) {
        // Caches the permission answer per target entity, so repeated rows for the same entity
        // need only one permission call.
        Map<String, Boolean> permMap = new HashMap<String, Boolean>(0x0);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String entityKey = entry.getString("e_entityobject");
            Boolean hasPerm = null;

            // A cached false is returned here as well, so a denied entity is not checked again.
            Boolean value = permMap.get(entityKey);
            if (value != null) {
                hasPerm = value;
            } else {
                // "47156aff000000ac"：单据新增权限点
                int result = PermissionServiceHelper.checkPermission(userId, orgPk, "10", appId, entityKey, "47156aff000000ac");
                // 返回 1 为有权限
                hasPerm = (result == 1);
                // Both outcomes are cached, and every row of a denied entity still gets its own
                // error message.
                permMap.put(entityKey, hasPerm);
            }

            if (!hasPerm) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
                // The row number is 1-based (i+1), so the first mapping row is reported as row 1.
                String message = String.format(ResManager.loadKDString("“映射信息”第%1$s行，组织：%2$s，没有[%3$s]的新增权限。", "GlImportValidator_6", "fi-arapcommon")
                        ,  i+1, orgName, dt.getDisplayName().getLocaleValue());
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}
