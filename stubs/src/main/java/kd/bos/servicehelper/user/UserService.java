// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.user;

/** The user service handed to a filter builder. */
public class UserService {
}
