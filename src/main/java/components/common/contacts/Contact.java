package components.common.contacts;

/**
 * A contact of the fleet (client, customer, location, manager, supplier); events may be raised for one.
 */
public class Contact {
}
