/*
 * Turns a payable bill into the request object sent to the image cloud, and answers a few
 * questions about the bill's invoice numbers. getXHBillCreateParam fills the shared header fields
 * and then hands off to one of three per-entity transformers chosen by entity name. It then adds
 * an attachment list and cover data, each switched on or off by StdConfig. The cover path renders
 * a PDF from a configured print template and Base64-encodes it. getSelector lists the fields the
 * bill must be loaded with so that every property read here is present.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.helper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.arapcommon.business.piaozone.info.billcreate.XHBillCreateAttachDataInfo;
import kd.fi.arapcommon.business.piaozone.info.billcreate.XHBillCreateCoverDataInfo;
import kd.fi.arapcommon.business.piaozone.info.billcreate.XHBillCreateInvoiceDataInfo;
import kd.fi.arapcommon.business.piaozone.info.billcreate.XHBillCreateParam;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.fi.arapcommon.extpoint.IXhBillCreateParam;

public class XHBillCreateParamHelper implements IXhBillCreateParam {
    private static Log logger = LogFactory.getLog(XHBillCreateParamHelper.class);


    /*
     * 基于单据实体构造影像云入参
     * */
    public static XHBillCreateParam getXHBillCreateParam(DynamicObject bill, String entityName, String operationKey) {
        // 初始化入参
        XHBillCreateParam xhBillCreateParam = new XHBillCreateParam();
        // 构造基础参数
        xhBillCreateParam.setBillId(Long.toString(bill.getLong("id")));
        xhBillCreateParam.setBillNo(bill.getString("billno"));
        xhBillCreateParam.setBussinSysCode("4");
        xhBillCreateParam.setBillType(entityName);
        // Yields null when the bill status is anything other than A, B or C, and that null is
        // passed into the request as is.
        xhBillCreateParam.setBussinSysBillStatus(transBillStatusToInvoiceCloud(bill));
        xhBillCreateParam.setUserId(Long.toString(bill.getLong("creator.id")));
        xhBillCreateParam.setUserName(bill.getString("creator.name"));
        // Uses java.util.Date's default toString format, not an ISO form, and throws a
        // NullPointerException if createTime is empty.
        xhBillCreateParam.setCreateTime(bill.getDate("createTime").toString());

        // 根据单据标识设置单据分录信息
        switch (entityName) {
            case "ap_finapbill":
                // 财务应付单
                transFinApToXHBillCreateParam(xhBillCreateParam, bill);
                break;
            case "ap_payapply":
                // 付款申请单
                transApplyPayToXHBillCreateParam(xhBillCreateParam, bill);
                break;
            case "ap_invoice":
                // 发票单
                transApInvoiceToXHBillCreateParam(xhBillCreateParam, bill);
                break;
            default:
                break;
        }

        // 读取附件生成URL方式配置，当前未使用
        "true".equals(StdConfig.get("attachmentUrlOld"));

        // Attachments are on unless the key is exactly "false", so a missing key means they are
        // sent; the cover flag below works the other way and only "true" turns cover data off.
        boolean addAttachParam = !"false".equals(StdConfig.get("addAttachParam"));
        // 是否不构造cover_data参数
        boolean notBuildCovertDataParam = "true".equals(StdConfig.get("notBuildCovertDataParam"));
        // 构造附件数据
        if (addAttachParam) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityName, bill.get("id"), "attachmentpanel");
            List<XHBillCreateAttachDataInfo> attachData = new ArrayList<>(10);
            for (Map<String, Object> attachment : attachments) {
                XHBillCreateAttachDataInfo xhBillCreateAttachDataInfo = new XHBillCreateAttachDataInfo();

                Object urlObj = attachment.get("url");
                // A missing url or name becomes an empty string, so every attachment record still
                // produces one entry.
                xhBillCreateAttachDataInfo.setAttachUrl(urlObj != null ? urlObj.toString() : "");
                Object nameObj = attachment.get("name");
                String attachName = nameObj != null ? nameObj.toString() : "";
                xhBillCreateAttachDataInfo.setAttachName(attachName);
                xhBillCreateAttachDataInfo.setOriginalFileName(attachName);
                // 添加附件
                attachData.add(xhBillCreateAttachDataInfo);
            }
            // 构造附件请求参数
            xhBillCreateParam.setAttachData(attachData);
            // Set whenever attachments are enabled, even when the bill has none and the list is
            // empty.
            xhBillCreateParam.setUpdateAttachRelation("2");

        }

        if (!notBuildCovertDataParam) {
            buildCovertDataParam(xhBillCreateParam, entityName, bill);
        }

        return xhBillCreateParam;
    }

    /**
     * 开始推送-影像云 指定单据
     *
     * @param bill 单据
     * @return Json  req
     */
    @Override
    public Map<String, Object> getXHBillCreateParamMap(DynamicObject bill, String entityName, String operationKey) {
        // fastjson's toJSON turns a bean into a JSONObject, which is a Map, so the cast holds; the
        // keys follow the bean's serialization naming.
        XHBillCreateParam xhBillCreateParam = getXHBillCreateParam(bill, entityName, operationKey);
        return (Map<String, Object>) JSON.toJSON(xhBillCreateParam);
    }

    protected static void buildCovertDataParam(XHBillCreateParam xhBillCreateParam, String entityName, DynamicObject dataEntity) {
        // region 构造封面参数
        String orgField;
        // Payment applications keep their org in settleorg; every other entity reads org.id. The
        // id is used only in the log line below.
        switch (entityName) {
            case "ap_payapply":
                orgField = "settleorg.id";
                break;
            default:
                orgField = "org.id";
                break;
        }
        long orgId = dataEntity.getLong(orgField);

        String printTemplateFormId;
        // 获取打印模板
        switch (entityName) {
            case "ap_finapbill":
                printTemplateFormId = StdConfig.get("apInvoicePrintTemplateFormId");
                break;
            case "ap_payapply":
                printTemplateFormId = StdConfig.get("payApplyPrintTemplateFormId");
                break;
            case "ap_invoice":
                printTemplateFormId = StdConfig.get("invoiceBillPrintTemplateFormId");
                break;
            default:
                printTemplateFormId = null;
                break;
        }
        logger.info("updateInvoiceStatus: mainEntityId=" + entityName + ", orgId=" + orgId
                + ", configedPrintTemplateFormId=" + printTemplateFormId
                + ", pkId=" + dataEntity.getPkValue());

        //解析影像编码，有则设置封面参数
        String imageNumber = dataEntity.getString("imageno");
        // With no image number there is no cover data at all, even if a print template is
        // configured.
        if (StringUtils.isNotEmpty(imageNumber)) {
            // 封面影像编码
            XHBillCreateCoverDataInfo coverDataInfo = new XHBillCreateCoverDataInfo();
            coverDataInfo.setCoverNo(imageNumber);
            // Both cover-number fields receive the same image number.
            coverDataInfo.setCoveNo(imageNumber);

            // 如果已配置打印模板，则生成pdf封面
            if (StringUtils.isNotEmpty(printTemplateFormId)) {
                // The page id is "fake-" followed by 32 hex characters from a random UUID, so each
                // call gets a distinct id.
                String fakePageId = "fake-" + UUID.randomUUID().toString().replace("-", "");
                // 创建pdf
                byte[] imagePdf = createSinglePdf(fakePageId, entityName, printTemplateFormId, dataEntity.getPkValue());
                //开始组装base64封面数据
                if (imagePdf.length > 0) {
                    String base64Str = convertBase64Str(imagePdf);
                    coverDataInfo.setBase64(base64Str);
                    coverDataInfo.setCoveType("1");
                } else {
                    logger.info("未获取到pdf文件流");
                }
            } else {
                logger.info("未配置打印模板，不生成封面信息。mainEntityId=" + entityName);
            }

            xhBillCreateParam.setCoverData(coverDataInfo);
        } else {
            logger.info("影像编码为空，不传封面。");
        }
        // endregion

    }


    /**
     * Standard Base64 with padding and no line breaks: every 3 input bytes become 4 characters, so
     * 10 bytes give 16 characters. The output is ASCII, so the default charset in new String does
     * not change it.
     */
    protected static String convertBase64Str(byte[] bytes) {
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] encode = encoder.encode(bytes);
        return new String(encode);
    }

    /**
     * Chooses the print path by whether the template number resolves to a form metadata id. If it
     * does, the older PrintServiceHelper renders the PDF directly. If not, a PrintWork with one
     * task for the single pk is run, and only the first attachment detail is read back. The result
     * is never null: an empty array means nothing was produced.
     */
    protected static byte[] createSinglePdf(String pageId, String formId, String templateFormId, Object pkId) {
        String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
        logger.info(String.format("创建单据封面pdf, pageId : %s, formId: %s, templateFormId: %s, tplId: %s", pageId, formId,
                templateFormId, tplId));
        byte[] result = null;
        // 若模板id 不为空，使用老打印组件
        if (StringUtils.isNotEmpty(tplId)) {
            result = PrintServiceHelper.createSinglePdf(pageId, formId, templateFormId, pkId);
        } else {
            // 若模板id 为空，使用新打印组件
            PrintWork printWork = new PrintWork();
            // Export type "1" and the current UI language are set on the work before the task is
            // attached.
            printWork.setPrintLang(ResManager.getLanguage());
            printWork.setExpType("1");
            printWork.setPageId(pageId);
            PrintTask printTask = new PrintTask();
            tplId = BosPrintServiceHelper.getTplIdByNum(templateFormId);
            logger.debug("创建单据封面的pdf，新模板id：" + tplId);
            printTask.setTplId(tplId);
            printTask.setPkIds(Collections.singletonList(pkId));
            printWork.setTaskList(Collections.singletonList(printTask));
            PrtAttach attach = BosPrintServiceHelper.execPrint(printWork);
            List<PrtAttach.AttachDetail> attachDetails = attach.getAttachDetail();
            logger.info("创建单据封面的pdf，execPrint 返回附件详情数据：" + JSON.toJSONString(attachDetails));
            // A null or empty detail list leaves result null, which becomes an empty array on
            // return.
            if (!CollectionUtils.isEmpty(attachDetails)) {
                PrtAttach.AttachDetail attachDetail = attachDetails.get(0);

                InputStream inputStream = BosPrintServiceHelper.getFileInputStream(attachDetail.getFilePath());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[16384];
                try (InputStream fileStream = inputStream) {
                    // Reads at most 16384 bytes per call until -1. For example, a 40000-byte file
                    // could arrive as 16384, 16384 and 7232.
                    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                } catch (IOException e) {
                    // An IOException is only logged, so the bytes read before the failure are
                    // still returned as the PDF.
                    logger.error(e);
                }
                result = buffer.toByteArray();
            }
        }
        logger.info("创建单据封面的pdf数据：" + (result == null ? 0 : result.length));
        // Turns null into an empty array so callers only have to check the length.
        return result == null ? new byte[0] : result;
    }

    /*
     * public methods
     * */
    public static void transFinApToXHBillCreateParam(XHBillCreateParam xhBillCreateParam, DynamicObject finBill) {
        // The org's numeric id, not a code, goes into the org number field.
        xhBillCreateParam.setOrgNumber(Long.toString(finBill.getLong("org.id")));
        xhBillCreateParam.setCurrencyId(finBill.getString("currency.id"));
        // Throws a NullPointerException if the bill has no due date.
        xhBillCreateParam.setDueDate(finBill.getDate("duedate").toString());

        // 构造发票分录信息
        DynamicObjectCollection invoiceEntry = finBill.getDynamicObjectCollection("inventry");
        List<XHBillCreateInvoiceDataInfo> invoiceData = new ArrayList<>();

        for (DynamicObject invoice : invoiceEntry) {
            // Entries without an invoice number are skipped, so the list may end up empty but is
            // never null.
            if (StringUtils.isEmpty(invoice.getString("i_serialno"))) {
                continue;
            }
            XHBillCreateInvoiceDataInfo xhBillCreateInvoiceDataInfo = new XHBillCreateInvoiceDataInfo();
            xhBillCreateInvoiceDataInfo.setSerialNo(invoice.getString("i_serialno"));
            // Invoice-matched bills send each entry's price-tax total; the rest send the used
            // amount.
            if (finBill.getBoolean("isinvoicematch")) { // 匹配时取价税合计
                xhBillCreateInvoiceDataInfo.setBillAmount(invoice.getString("i_pricetaxtotal"));
            } else {
                xhBillCreateInvoiceDataInfo.setBillAmount(invoice.getString("i_usedamt"));
            }
            // 添加发票
            invoiceData.add(xhBillCreateInvoiceDataInfo);
        }
        // 构造参数
        xhBillCreateParam.setInvoiceData(invoiceData);
    }

    public static void transApplyPayToXHBillCreateParam(XHBillCreateParam xhBillCreateParam, DynamicObject applyPayBill) {
        // Payment applications read the settlement org and settlement currency instead of org and
        // currency.
        xhBillCreateParam.setOrgNumber(Long.toString(applyPayBill.getLong("settleorg.id")));
        xhBillCreateParam.setCurrencyId(applyPayBill.getString("settlecurrency.id"));

        // 构造发票分录信息
        DynamicObjectCollection invoiceEntry = applyPayBill.getDynamicObjectCollection("inventry");
        List<XHBillCreateInvoiceDataInfo> invoiceData = new ArrayList<>();
        for (DynamicObject invoice : invoiceEntry) {
            if (StringUtils.isEmpty(invoice.getString("i_serialno"))) {
                continue;
            }
            XHBillCreateInvoiceDataInfo xhBillCreateInvoiceDataInfo = new XHBillCreateInvoiceDataInfo();
            xhBillCreateInvoiceDataInfo.setSerialNo(invoice.getString("i_serialno"));
            // Every amount is "0", the string form of BigDecimal.ZERO; only the invoice numbers
            // carry information here.
            xhBillCreateInvoiceDataInfo.setBillAmount(BigDecimal.ZERO.toString());
            // 添加新发票
            invoiceData.add(xhBillCreateInvoiceDataInfo);
        }
        // 构造参数
        xhBillCreateParam.setInvoiceData(invoiceData);
    }

    /**
     * The invoice numbers come from the header serialno field, not from an entry collection.
     */
    public static void transApInvoiceToXHBillCreateParam(XHBillCreateParam xhBillCreateParam, DynamicObject apInvoice) {
        xhBillCreateParam.setOrgNumber(Long.toString(apInvoice.getLong("org.id")));
        xhBillCreateParam.setCurrencyId(apInvoice.getString("currency.id"));
        // 构造发票信息
        List<XHBillCreateInvoiceDataInfo> invoiceData = new ArrayList<>();
        // 支持发票号逗号分隔
        String serialno = apInvoice.getString("serialno");
        // 非空则处理
        if (StringUtils.isNotEmpty(serialno)) {
            if (serialno.contains(",")) {
                // Parts are not trimmed, and String.split drops only trailing empties. So
                // "001,002" gives two entries, while "001,,002" gives three with an empty middle
                // one and ",001" gives an empty first one.
                String[] serialNos = serialno.split(",");
                for (String serialNo : serialNos) {
                    XHBillCreateInvoiceDataInfo xhBillCreateInvoiceDataInfo = new XHBillCreateInvoiceDataInfo();
                    xhBillCreateInvoiceDataInfo.setSerialNo(serialNo);
                    xhBillCreateInvoiceDataInfo.setBillAmount(BigDecimal.ZERO.toString());
                    invoiceData.add(xhBillCreateInvoiceDataInfo);
                }
            } else {
                XHBillCreateInvoiceDataInfo xhBillCreateInvoiceDataInfo = new XHBillCreateInvoiceDataInfo();
                xhBillCreateInvoiceDataInfo.setSerialNo(serialno);
                xhBillCreateInvoiceDataInfo.setBillAmount(BigDecimal.ZERO.toString());
                invoiceData.add(xhBillCreateInvoiceDataInfo);
            }
        }
        // 构造参数
        xhBillCreateParam.setInvoiceData(invoiceData);
    }

    /**
     * Builds the comma-joined field list used to load the bill. It has to cover every property
     * that getXHBillCreateParam and its transformers read for that entity, including imageno for
     * the cover. An unknown entity gets only the shared header fields.
     */
    public static String getSelector(String entityName) {
        List<String> selector = new ArrayList<>(20);
        // 基础信息
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        selector.add("creator.id");
        selector.add("creator.name");
        selector.add("createTime");
        // 封面同步字段
        selector.add("imageno");
        selector.add("isvoucher");
        // 按单据类型追加字段
        switch (entityName) {
            case "ap_finapbill":
                // 组织、币种
                selector.add("org.id");
                selector.add("currency.id");
                // 到期日
                selector.add("duedate");
                // 发票号
                selector.add("inventry.i_serialno");
                // 发票使用金额
                selector.add("inventry.i_usedamt");
                // 价税合计
                selector.add("inventry.i_pricetaxtotal");
                selector.add("isinvoicematch");
                selector.add("iswrittenoff");
                break;
            case "ap_payapply":
                // 组织、币种
                selector.add("settleorg.id");
                selector.add("settlecurrency.id");
                // 发票
                selector.add("inventry.i_serialno");
                break;
            case "ap_invoice":
                // 组织、币种
                selector.add("org.id");
                selector.add("currency.id");
                selector.add("serialno");
                break;
            default:
                break;
        }

        // For ap_invoice the result is
        // "id,billno,billstatus,creator.id,creator.name,createTime,imageno,isvoucher,org.id,currency.id,serialno".
        return String.join(",", selector);
    }

    /**
     * 判断发票号码是否全部为空
     * @param entityName
     * @return
     */
    public static boolean isSerialNull(String entityName, DynamicObject bill) {
        // Starts at true, so an unknown entity or an empty entry collection reports that all
        // invoice numbers are empty.
        boolean isSerialNull = true;
        switch (entityName) {
            case "ap_finapbill":
            case "ap_payapply":
                // 发票
                DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("inventry");
                // Stops at the first entry that has a number. For example, entries with "", "" and
                // "123" give false.
                for (DynamicObject invoice : invoiceEntry) {
                    if (StringUtils.isNotEmpty(invoice.getString("i_serialno"))) {
                        isSerialNull = false;
                        break;
                    }
                }
                break;
            case "ap_invoice":
                isSerialNull = StringUtils.isEmpty(bill.getString("serialno"));
                break;
            default:
                break;
        }
        return isSerialNull;
    }



    /**
     * 判断发票分录是否为空
     * @param entityName
     * @return
     */
    public static boolean isInvoiceEntryEmpty(String entityName, DynamicObject bill) {
        // Defaults to true for unknown entities. ap_invoice keeps its number on the header, so it
        // is never treated as having an empty entry.
        boolean isInvoiceEntryEmpty = true;
        switch (entityName) {
            case "ap_finapbill":
            case "ap_payapply":
                // 发票
                DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("inventry");
                isInvoiceEntryEmpty = invoiceEntry == null || invoiceEntry.isEmpty();

                break;
            case "ap_invoice":
                isInvoiceEntryEmpty = false;
                break;
            default:
                break;
        }
        return isInvoiceEntryEmpty;
    }



    /**
     * Rebuilds a fixed three-entry map on every call. For example, status "B" returns "11", and
     * any other or null status returns null.
     */
    public static String transBillStatusToInvoiceCloud(DynamicObject bill) {
        // 单据状态映射为影像云单据状态
        Map<String, String> billStatusMap = new HashMap<>();
        billStatusMap.put("A", "02");
        billStatusMap.put("B", "11");
        billStatusMap.put("C", "22");
        return billStatusMap.get(bill.getString("billstatus"));
    }
}
