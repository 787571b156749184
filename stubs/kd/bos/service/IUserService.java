/* Stand-in for the ERP platform: the view's service for the current user, which filter builders use for user rows. */
package kd.bos.service;

public interface IUserService {
}
