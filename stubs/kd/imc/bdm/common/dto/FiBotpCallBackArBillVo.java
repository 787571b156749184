/* Stand-in for the ERP platform: one receivable bill of an invoice-issue callback, by its primary key. */
package kd.imc.bdm.common.dto;

public class FiBotpCallBackArBillVo {
    private Long arBillPk;

    public Long getArBillPk() {
        return arBillPk;
    }

    public void setArBillPk(Long arBillPk) {
        this.arBillPk = arBillPk;
    }
}
