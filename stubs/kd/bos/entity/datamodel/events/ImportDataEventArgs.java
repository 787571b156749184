/* Stand-in for the ERP platform: the event a bill form raises when it imports data. */
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
