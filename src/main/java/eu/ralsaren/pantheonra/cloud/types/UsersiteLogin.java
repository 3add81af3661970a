/*
 * Holds a user's id, names, email, password, serial and uid; UsersiteUser has the same eleven
 * values in snake_case.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class UsersiteLogin {

    public Long UserId;

    public String AlternateUsername;
    public String Email;
    public String LastName;
    public String MiddleName;
    public String Name;
    public String Password;
    public String Serial;
    public String ShownName;
    public String UserName;
    public String UserUid;
}
