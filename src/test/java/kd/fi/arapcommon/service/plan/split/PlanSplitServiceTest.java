package kd.fi.arapcommon.service.plan.split;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** The plan split runs when the next-period operation moves financial bills whose due date follows the business date. */
public class PlanSplitServiceTest {
    private static JSONObject bill(JSONObject out, String id) {
        for (Object o : out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated")) {
            if (id.equals(((JSONObject) o).getString("id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Each plan row as "due date amount rate core-bill-no". */
    private static String plan(JSONObject bill) {
        StringBuilder s = new StringBuilder();
        for (Object o : bill.getJSONArray("planentity").getJSONArray(1)) {
            JSONObject r = (JSONObject) o;
            s.append(r.getString("planduedate").substring(0, 10)).append(' ').append(r.getString("planpricetax")).append(' ')
                .append(r.getString("p_recrate")).append(' ').append(r.getString("plancorebillno")).append("; ");
        }
        return s.toString();
    }

    @Test
    public void splitsByThePaymentConditionOrByTheSalesOrdersPlan() {
        JSONObject out = Scenarios.run("next-period.json");
        // payment condition 30% at once, 70% after 30 days, counted from the moved business date
        assertEquals("2024-04-01 30 30 ; 2024-05-01 70 70 ; ", plan(bill(out, "21")));
        assertEquals("2024-05-01 00:00:00", bill(out, "21").getJSONArray("duedate").getString(1));
        // rows of one sales order follow its 40/60 plan; the rest is due on the basic date
        assertEquals("2024-04-15 60 40 SO-91; 2024-06-15 90 60 SO-91; 2024-04-01 50 100 ; ", plan(bill(out, "23")));
        assertEquals("2024-06-15 00:00:00", bill(out, "23").getJSONArray("duedate").getString(1));
        JSONArray entry = bill(out, "23").getJSONArray("entry").getJSONArray(1);
        assertEquals(1, entry.getJSONObject(1).getIntValue("e_splitdimensionid"));
    }

    @Test
    public void aSchemeListingOtherOrgsDoesNotSplitTheBill() {
        JSONObject s = Scenarios.load("next-period.json");
        // the bill's org 100 is not among the listed orgs 1000 and 1001
        s.getJSONObject("data").put("ar_plansplit_scheme", JSON.parseArray("[{\"id\": 71, \"enable\": \"1\", \"name\": \"by material\", \"c_entry\":"
            + " [{\"id\": 701, \"field\": \"org\", \"condition\": \"in\", \"clargevalue_tag\": \"1000,1001\"}],"
            + " \"d_entry\": [{\"id\": 711, \"detailkey\": \"e_material\", \"plankey\": \"planmaterial\"}]}]"));
        s.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("entry", JSON.parseArray(
            "[{\"id\": 211, \"e_material\": 501, \"e_recamount\": 60}, {\"id\": 212, \"e_material\": 502, \"e_recamount\": 40}]"));
        assertEquals("2024-04-01 30 30 ; 2024-05-01 70 70 ; ", plan(bill(Runner.run(s), "21")));
    }

    @Test
    public void schemeDimensionsOrdersWhosePlanIsNotWholeAndLocalAmounts() {
        JSONObject s = Scenarios.load("next-period.json");
        // an enabled scheme without conditions splits every bill by material as well
        s.getJSONObject("data").put("ar_plansplit_scheme", JSON.parseArray(
            "[{\"id\": 71, \"enable\": \"1\", \"name\": \"by material\", \"c_entry\": [], \"d_entry\": [{\"id\": 711, \"detailkey\": \"e_material\", \"plankey\": \"planmaterial\"}]}]"));
        // an order plan of 40 + 50 percent is not used: the group keeps one row
        s.getJSONObject("data").getJSONArray("sm_salorder").getJSONObject(0).getJSONArray("recplanentry").getJSONObject(1).put("r_recadvancerate", 50);
        // a rate of 7 (multiplied) gives local amounts from the rounded rows, the last row taking the rest
        JSONObject bill21 = s.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0);
        bill21.put("exchangerate", 7);
        bill21.put("reclocalamt", 700);
        bill21.put("entry", JSON.parseArray("[{\"id\": 211, \"e_material\": 501, \"e_recamount\": 60, \"e_reclocalamt\": 420},"
            + " {\"id\": 212, \"e_material\": 502, \"e_recamount\": 40, \"e_reclocalamt\": 280}]"));
        JSONObject out = Runner.run(s);
        assertEquals("2024-04-01 150 100 SO-91; 2024-04-01 50 100 ; ", plan(bill(out, "23")));
        JSONArray rows = bill(out, "21").getJSONArray("planentity").getJSONArray(1);
        assertEquals(4, rows.size());
        assertEquals("18 126 501", rows.getJSONObject(0).getString("planpricetax") + " " + rows.getJSONObject(0).getString("planpricetaxloc")
            + " " + rows.getJSONObject(0).getString("planmaterial"));
        assertEquals("42 294 501", rows.getJSONObject(1).getString("planpricetax") + " " + rows.getJSONObject(1).getString("planpricetaxloc")
            + " " + rows.getJSONObject(1).getString("planmaterial"));
        assertEquals("28 196 502", rows.getJSONObject(3).getString("planpricetax") + " " + rows.getJSONObject(3).getString("planpricetaxloc")
            + " " + rows.getJSONObject(3).getString("planmaterial"));
    }
}
