/*
 * Saves attachment panel data produced by BOTP conversion onto the target bills that were actually
 * saved. saveAttachments turns the saved target PKs into strings and walks each convert result's
 * per-bill attachment map. It keeps only entries whose key matches a saved PK and that carry panel
 * data, then calls persistAttachments. persistAttachments wraps them in an AttachmentInfoPackage
 * stamped with the target entity's app ID, form name and PK, and persists it.
 */
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BOTPAttachmentHelper {
  /**
   * 执行下推转换后保存目标单据附件
   */
  public static void persistAttachments(MainEntityType targetEntityType, Object targetPk,
                                        Map<String, List<AttachmentItemInfo>> billAttachItemInfos) {
    AttachmentInfoPackage pkg = new AttachmentInfoPackage();
    pkg.setAppId(targetEntityType.getAppId());// 单据的appId
    pkg.setFormId(targetEntityType.getName());// 单据的formId
    pkg.setPkId(targetPk);// 单据的主键
    pkg.setAttachmentInfo(billAttachItemInfos);
    pkg.persist();
  }

  /**
   * 执行下推转换后保存目标单据附件
   */
  public static void saveAttachments(String targetEntityName, List<ConvertOperationResult> convertResults,
                                      List<Object> successPkIds) {
    // If either list is null or empty, no attachment is written.
    if (ObjectUtils.isEmpty(convertResults) || ObjectUtils.isEmpty(successPkIds)) {
      return;
    }
    // 统一成字符串类型的id，否则map中取值会数值类型不一致不能成功
    Set<String> successPkStrSet = new HashSet<>(successPkIds.size());
    for (Object pk : successPkIds) {
      if (pk != null) {
        successPkStrSet.add(pk.toString());
      }
    }

    // The metadata is looked up once and reused for every bill of every convert result.
    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityName);
    // 回写附件至所有目标单
    for (ConvertOperationResult convertResult : convertResults) {
      if (convertResult == null) {
        continue;
      }
      Map<Object, Map<String, List<AttachmentItemInfo>>> attachments = convertResult.getBillAttachmentPanelInfos();
      if (attachments == null || attachments.isEmpty()) {
        continue;
      }
      for (Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> entry : attachments.entrySet()) {
        Object key = entry.getKey();
        if (key == null || !successPkStrSet.contains(key.toString())) {
          continue;
        }
        Map<String, List<AttachmentItemInfo>> panelInfo = entry.getValue();
        if (panelInfo == null || panelInfo.isEmpty()) {
          continue;
        }
        // The key must be numeric text, because the PK is always passed on as a Long. For example,
        // key "123" becomes 123L, while a non-numeric key throws NumberFormatException.
        Long targetPk = Long.parseLong(key.toString());
        persistAttachments(dataEntityType, targetPk, panelInfo);
      }
    }
  }

}
