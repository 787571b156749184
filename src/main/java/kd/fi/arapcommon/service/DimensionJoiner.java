package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 多维度取值组合拼接
 */
public class DimensionJoiner {
    private static final String DIMENSION_PREIX = "dimensionPrefix";
    public static final char SEPARATOR = '\u0001';
    private final List<String[]> dimensionValues = new ArrayList<>(8);

    /**
     * 添加维度值, 一个维度对应多个值,如A维度对应A1/A2值 
     */
    public void addDimensionValue(String[] aDimensionValue) {
        dimensionValues.add(aDimensionValue);
    }

    /**
     * 各维度值的笛卡尔积组合
     * @return 拼接后结果, 每项以前缀开头, 各维度值之间以 SEPARATOR 分隔
     */
    public List<String> join() {
        List<StringBuilder> resultSBList = new ArrayList<>(8);
        if (dimensionValues.size() == 0) {
            resultSBList.add(new StringBuilder(DIMENSION_PREIX));
        } else {
            List<StringBuilder> remainSBList = new ArrayList<>(8);
            for (String[] dimensionValue : dimensionValues) {
                if (remainSBList.size() == 0) {
                    for (String splitValue : dimensionValue) {
                        resultSBList.add(new StringBuilder(DIMENSION_PREIX).append(splitValue));
                    }
                } else {
                    resultSBList.clear();
                    for (StringBuilder remainSB : remainSBList) {
                        for (String splitValue : dimensionValue) {
                            resultSBList.add(new StringBuilder(remainSB).append(SEPARATOR).append(splitValue));
                        }
                    }
                    remainSBList.clear();
                }
                remainSBList.addAll(resultSBList);
            }
            remainSBList.clear();
        }
        return resultSBList.stream().map(StringBuilder::toString).collect(Collectors.toList());
    }


    public static void main(String[] args) {
        dataTest();
    }

    private static void dataTest() {
        DimensionJoiner joiner = new DimensionJoiner();
        joiner.addDimensionValue(new String[]{"A"});
        print(joiner, "1");

        DimensionJoiner joiner1_1 = new DimensionJoiner();
        joiner1_1.addDimensionValue(new String[]{"A"});
        joiner1_1.addDimensionValue(new String[]{"B"});
        print(joiner1_1, "1-1");

        DimensionJoiner joiner1_2 = new DimensionJoiner();
        joiner1_2.addDimensionValue(new String[]{"A"});
        joiner1_2.addDimensionValue(new String[]{"B1", "B2"});
        print(joiner1_2, "1-2");

        DimensionJoiner joiner2_1 = new DimensionJoiner();
        joiner2_1.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_1.addDimensionValue(new String[]{"B1"});
        print(joiner2_1, "2-1");

        DimensionJoiner joiner2_2 = new DimensionJoiner();
        joiner2_2.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_2.addDimensionValue(new String[]{"B1", "B2"});
        print(joiner2_2, "2-2");

        DimensionJoiner joiner1_2_2 = new DimensionJoiner();
        joiner1_2_2.addDimensionValue(new String[]{"A1"});
        joiner1_2_2.addDimensionValue(new String[]{"B1", "B2"});
        joiner1_2_2.addDimensionValue(new String[]{"C1", "C2"});
        print(joiner1_2_2, "1-2-2");

        DimensionJoiner joiner2_1_2 = new DimensionJoiner();
        joiner2_1_2.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_1_2.addDimensionValue(new String[]{"B1"});
        joiner2_1_2.addDimensionValue(new String[]{"C1", "C2"});
        print(joiner2_1_2, "2-1-2");

        DimensionJoiner joiner2_2_2 = new DimensionJoiner();
        joiner2_2_2.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_2_2.addDimensionValue(new String[]{"B1", "B2"});
        joiner2_2_2.addDimensionValue(new String[]{"C1", "C2"});
        print(joiner2_2_2, "2-2-2");

        System.out.println("begin");
        long begin = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {
            DimensionJoiner join2_2_2 = new DimensionJoiner();
            join2_2_2.addDimensionValue(new String[]{"A1", "A2"});
            join2_2_2.addDimensionValue(new String[]{"B1", "B2"});
            join2_2_2.addDimensionValue(new String[]{"C1", "C2"});
            join2_2_2.join();
        }
        long end = System.currentTimeMillis();
        System.out.println("time ms:" + (end - begin));
    }

    private static void print(DimensionJoiner joiner, String joinName) {
        List<String> result = joiner.join();
        System.out.println(joinName + ":" + result);
    }
}
