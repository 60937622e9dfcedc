/*
 * A plain holder for one contact phone entry. It is filled through chained setters that each
 * return the same instance, e.g. new ContactItem().setId(..).setName(..), and read back through
 * getters.
 */
package core;

/** One phone number of a device contact, as the contact picker lists and caches it. */
public class ContactItem {

    /**
     * The fields start null, and nothing here checks or normalises them.
     */
    private String id;
    private String name;
    private String phone;
    private String photo;

    public ContactItem setId(String id) {
        this.id = id;
        return this;
    }

    public ContactItem setName(String name) {
        this.name = name;
        return this;
    }

    public ContactItem setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ContactItem setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /** The contact's photo URI; null or "" when it has none. */
    public String getPhoto() {
        return photo;
    }
}
