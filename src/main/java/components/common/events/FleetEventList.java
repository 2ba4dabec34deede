/*
 * A list of FleetEvent objects marked as an XML root element, with all its behaviour inherited
 * from ReadWriteLockLinkedList.
 */
package components.common.events;

import components.common.objects.ReadWriteLockLinkedList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FleetEventList extends ReadWriteLockLinkedList<FleetEvent> {

}
