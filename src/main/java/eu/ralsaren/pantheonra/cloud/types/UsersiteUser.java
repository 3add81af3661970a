/*
 * Snake_case user record with id, name variants, email, password, serial and uid, matching
 * UsersiteLogin's eleven fields one for one.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class UsersiteUser {

    public Long user_id;

    public String alternate_user_name;
    public String email;
    public String last_name;
    public String middle_name;
    public String name;
    public String password;
    public String serial;
    public String shown_name;
    public String user_name;
    public String user_uid;
}
