/* Stand-in for the ERP platform: a supply-chain report's handle. The report query calls it in this order: setupCtx,
 * modifyBlocks, handleBigtableCols (the report columns read from every block), handleBlockDataSelectCols (per block),
 * transFormAfterUnion (on the blocks' rows put together), transFormAfterGroup (on the rows summed by the report's
 * dimension columns), transformResult (on the result), and buildShowColumn for the columns shown. */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {
    void setupCtx(ReportDataCtx ctx);

    void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx);

    void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx);

    void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx);

    void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx);

    void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx);

    void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx);

    List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx);
}
