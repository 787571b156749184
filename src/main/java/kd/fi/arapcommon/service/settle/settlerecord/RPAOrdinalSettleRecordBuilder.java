/*
 * Builds settlement records for RPA schemes by limiting each main entry's candidates to auxiliary
 * entries that share at least one dimension string with it, then asking the matcher. The dimension
 * strings are derived from the scheme's match fields. When RPASchemeServiceHelper.isAfterMatch is
 * true, the dimension maps are computed here from the scheme's main and auxiliary field value
 * maps. Otherwise the scheme's precomputed dimension maps are used, and if those are absent every
 * auxiliary entry is tested. A priority-by-dimension scheme is matched in two passes, first with
 * the flag off and then on, both appending to one result list.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.service.DimensionJoiner;
import kd.fi.arapcommon.service.DimensionValueResolver;
import kd.fi.arapcommon.service.rpascheme.RPASchemeServiceHelper;
import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class RPAOrdinalSettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        ISettleMatcher matcher = MatchManager.getMatcher(scheme);
        // Decides once per build which dimension source is used; both passes follow the same
        // choice.
        boolean isAfterMatch = RPASchemeServiceHelper.isAfterMatch();
        logger.info("RPAOrdinalSettleRecordBuilder.doBuild isAfterMatch:"+isAfterMatch);
        // These stay null unless isAfterMatch is true, and doMatchAndBuild only reads them on that
        // branch.
        Map<Long, List<String>> mainEntryIdToDimension = null;
        Map<String, List<Long>> asstDimensionToEntryIds = null;
        if(isAfterMatch){
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadMainEntryIdToDimensionMap start");
            // Computed once and reused by both passes, so they do not follow the priority flag
            // change.
            mainEntryIdToDimension = this.loadMainEntryIdToDimensionMap();
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadMainEntryIdToDimensionMap end");
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadAsstDimensionToEntryIds start");
            asstDimensionToEntryIds = this.loadAsstDimensionToEntryIds();
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadAsstDimensionToEntryIds end");
        }

        // The flag is switched off for the first pass and back on for the second, leaving it true
        // as it started; one main entry can add a record in each pass.
        if(scheme.isPriorityByDim()){
            scheme.setPriorityByDim(false);
            this.doMatchAndBuild(mainList, asstList, matcher, resultList, isAfterMatch, mainEntryIdToDimension, asstDimensionToEntryIds);
            scheme.setPriorityByDim(true);
            this.doMatchAndBuild(mainList, asstList, matcher, resultList, isAfterMatch, mainEntryIdToDimension, asstDimensionToEntryIds);
        }else{
            this.doMatchAndBuild(mainList, asstList, matcher, resultList, isAfterMatch, mainEntryIdToDimension, asstDimensionToEntryIds);
        }
        return resultList;
    }

    /**
     * For each main entry, gathers the ids of auxiliary entries sharing any of its dimensions,
     * then tests only auxiliary entries in that set that have a non-zero unsettled amount.
     */
    private void doMatchAndBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList, ISettleMatcher matcher, List<SettleRecordVO> resultList, boolean isAfterMatch, Map<Long, List<String>> mainEntryIdToDimension, Map<String, List<Long>> asstDimensionToEntryIds) {
        // 遍历主单列表，进行匹配
        List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
        for (BillSettleVO main : mainList) {
            // Zero-amount main entries are logged and skipped.
            if (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) == 0) {
                logger.info("RPAOrdinalSettleRecordBuilder.doMatchAndBuild-main.billno:{}, main.entryId:{}, main.unsettleAmt:{}", main.getBillNo(), main.getEntryId() ,main.getEntryUnSettleAmt());
                continue;
            }
            matchAsstList.clear();
            // 遍历辅单列表，判断约束字段值组合和主单是否匹配
            if(isAfterMatch){
                long mainEntryId = main.getEntryId();
                // A main entry absent from the map has no dimensions, leaves the id set empty and
                // so gets no matches.
                List<String> mainDimensions = mainEntryIdToDimension.get(mainEntryId);
                // Union over all the main entry's dimensions: an auxiliary entry sharing any
                // single dimension becomes a candidate, and an id found under several dimensions
                // is kept once.
                Set<Long> asstEntryIds = new HashSet<>(8);
                if(mainDimensions != null){
                    for(String mainDimension : mainDimensions){
                        List<Long> asstEntryIdsByMainDimension = asstDimensionToEntryIds.get(mainDimension);
                        if (asstEntryIdsByMainDimension != null && asstEntryIdsByMainDimension.size() > 0) {
                            asstEntryIds.addAll(asstEntryIdsByMainDimension);
                        }
                    }
                }
                // The whole auxiliary list is scanned for every main entry and filtered by id, so
                // cost grows with main count times auxiliary count; auxiliary entries absent from
                // the dimension map never match.
                for (BillSettleVO asst : asstList) {
                    long asstEntryId = asst.getEntryId();
                    if(asstEntryIds.contains(asstEntryId)){
                        if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0) {
                            if (matcher.match(main, asst)) {
                                matchAsstList.add(asst);
                            }
                        }
                    }
                }
            }else{
                // Precomputed maps on the scheme play the same role as the maps built in doBuild.
                Map<Long, List<String>> mainEntryDimensions = scheme.getMainEntryDimensions();
                Map<String, List<Long>> asstDimensionEntries = scheme.getAsstDimensionEntries();
                // Dimension filtering applies only when both maps exist; if either is null every
                // non-zero auxiliary entry is tested.
                if(mainEntryDimensions != null && asstDimensionEntries != null){
                    List<String> mainDimensions = mainEntryDimensions.get(main.getEntryId());
                    Set<Long> asstEntryIds = new HashSet<>(8);
                    if(mainDimensions != null){
                        for(String mainDimension : mainDimensions){
                            List<Long> entryIds = asstDimensionEntries.get(mainDimension);
                            if (entryIds != null && entryIds.size() > 0) {
                                asstEntryIds.addAll(entryIds);
                            }
                        }
                    }
                    for (BillSettleVO asst : asstList) {
                        if(asstEntryIds.contains(asst.getEntryId())){
                            if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0) {
                                if (matcher.match(main, asst)) {
                                    matchAsstList.add(asst);
                                }
                            }
                        }
                    }
                }else{
                    for (BillSettleVO asst : asstList) {
                        if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0) {
                            if (matcher.match(main, asst)) {
                                matchAsstList.add(asst);
                            }
                        }
                    }
                }
            }
            if (matchAsstList.size() > 0) {
                SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
                resultList.add(result);
            } else {
                // Unmatched main entries are logged with bill number, entry id and unsettled
                // amount.
                logger.info("RPAOrdinalSettleRecordBuilder.doMatchAndBuild.noMatchAsstList-main.billno:{}, main.entryId:{}, main.unsettleAmt:{}", main.getBillNo(), main.getEntryId(), main.getEntryUnSettleAmt());
            }
        }
    }

    /**
     * Turns each main entry's field values into its list of dimension strings: each configured
     * match field's value is expanded by DimensionValueResolver with that field's match relation
     * and split sign, and DimensionJoiner combines the expansions. The scheme's main field value
     * map and match field map must be non-null.
     */
    private Map<Long, List<String>> loadMainEntryIdToDimensionMap(){
        List<Map<String, Object>> matchFieldMap = scheme.getMatchFieldMap();
        Map<Long, Map<String, Object>> mainFieldValueMap = scheme.getMainFieldValueMap();
        Map<Long, List<String>> mainEntryIdToDimension = new HashMap<>(mainFieldValueMap.size());
        for(Map.Entry<Long, Map<String, Object>> mainFieldValue : mainFieldValueMap.entrySet()){
            Long entryId = mainFieldValue.getKey();
            Map<String, Object> fieldToValue = mainFieldValue.getValue();
            DimensionJoiner dimensionJoiner = new DimensionJoiner();
            for(Map<String, Object> matchEntry : matchFieldMap){
                String mainField = (String) matchEntry.get("mainfield");
                String matchRelation = (String) matchEntry.get("matchrelation");
                String splitSign = (String) matchEntry.get("splitsign");
                Object value = fieldToValue.get(mainField);
                // Null values and expansions with no values add nothing to the joiner, so that
                // field contributes nothing to the entry's dimensions.
                if (value != null) {
                    DimensionValueResolver.Params params = new DimensionValueResolver.Params(matchRelation, splitSign);
                    String[] dimensionValues = DimensionValueResolver.loadValues(params, value);
                    if(dimensionValues.length > 0){
                        dimensionJoiner.addDimensionValue(dimensionValues);
                    }
                }
            }
            // Every main entry in the value map gets a map entry, whatever join returns for it.
            mainEntryIdToDimension.put(entryId, dimensionJoiner.join());
        }
        return mainEntryIdToDimension;
    }

    /**
     * Inverse map for auxiliary entries, from dimension string to the ids of the entries producing
     * it; it uses each match field's asstfield with the same resolver and joiner steps, so main
     * and auxiliary strings are formed alike and compared by equality.
     */
    private Map<String, List<Long>> loadAsstDimensionToEntryIds(){
        Map<String, List<Long>> dimensionToAsstEntryIds = new HashMap<>(8);
        List<Map<String, Object>> matchFieldMap = scheme.getMatchFieldMap();
        Map<Long, Map<String, Object>> asstFieldValueMap = scheme.getAsstFieldValueMap();
        for(Map.Entry<Long, Map<String, Object>> mainFieldValue : asstFieldValueMap.entrySet()){
            Long entryId = mainFieldValue.getKey();
            Map<String, Object> fieldToValue = mainFieldValue.getValue();
            DimensionJoiner dimensionJoiner = new DimensionJoiner();
            for(Map<String, Object> matchEntry : matchFieldMap){
                String asstField = (String) matchEntry.get("asstfield");
                String matchRelation = (String) matchEntry.get("matchrelation");
                String splitSign = (String) matchEntry.get("splitsign");
                Object value = fieldToValue.get(asstField);
                if (value != null) {
                    DimensionValueResolver.Params params = new DimensionValueResolver.Params(matchRelation, splitSign);
                    String[] dimensionValues = DimensionValueResolver.loadValues(params, value);
                    if(dimensionValues.length > 0){
                        dimensionJoiner.addDimensionValue(dimensionValues);
                    }
                }
            }
            List<String> dimensions = dimensionJoiner.join();
            // An auxiliary entry is listed under every dimension it produces, so one id can appear
            // in several lists.
            for(String dimension : dimensions){
                List<Long> entryIds = dimensionToAsstEntryIds.get(dimension);
                if(entryIds != null){
                    entryIds.add(entryId);
                }else{
                    List<Long> aEntryIds = new ArrayList<>(1);
                    aEntryIds.add(entryId);
                    dimensionToAsstEntryIds.put(dimension, aEntryIds);
                }
            }
        }
        return dimensionToAsstEntryIds;
    }

}
