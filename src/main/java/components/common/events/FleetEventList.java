package components.common.events;

import components.base.locking.ReadWriteLockList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FleetEventList extends ReadWriteLockList<FleetEvent> {

}
