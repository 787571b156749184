/*
 * Write-off of finance bills against their business bills. The write-off itself runs elsewhere;
 * this module's bus bill save plug-in logs under this service's name.
 */
package kd.fi.arapcommon.service.fin;

public class FinWoffService {
}
