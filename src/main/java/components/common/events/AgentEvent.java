/*
 * An event raised for an agent, extending FleetEvent with a customer number and name. It can
 * serialise itself to XML and return that XML as Base64.
 */
package components.common.events;

import components.base.mapper.XMLMapper;
import components.base.utils.Base64;
import components.common.contacts.Contact;

import javax.xml.bind.annotation.XmlTransient;

public class AgentEvent extends FleetEvent {
    public String customerNo;
    public String customerName;
    
    public AgentEvent(String agentId) {
        super(agentId);
    }

    protected AgentEvent() {
    }

    /**
     * eventType is resolved through FleetEventTypes.get, so an unmatched code arrives as
     * unknownEvent. Each listed case only breaks, and no description field is assigned in this
     * method.
     */
    public void buildEventDescription(Object eventObject) throws Exception {
        if (eventObject != null && eventObject instanceof Contact) {
            Contact contact = (Contact)eventObject;
        }
        
        switch (FleetEventTypes.get(eventType)) {
            case unknownEvent:
            case filterAll:
            case supplyOrdered:
            case supplyChanged:
            case deviceAdded:
            case deviceDeleted:
            case deviceNotAccessible:
            case deviceValidation:
            case inconsistentLevelDown:
            case inconsistentLevelUp:
            case changeSuppressed:
            case orderSuppressed:
            case agentDbError:
            case agentNotRunning:
            case agentNotSyncing:
                break;

        }
    }
    
    /**
     * XmlTransient keeps this getter out of the XML that toXML produces, so encoding does not call
     * back into itself. The string is turned into bytes with the platform default charset.
     */
    @XmlTransient
    public String getBase64() throws Exception {
        String xml = XMLMapper.toXML(this);
        return components.base.utils.Base64.encode(xml.getBytes());
    }

}
