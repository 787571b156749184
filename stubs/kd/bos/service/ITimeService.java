/* Stand-in for the ERP platform: the view's service for the current time, which filter builders use for date rows. */
package kd.bos.service;

public interface ITimeService {
}
