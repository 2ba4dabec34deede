/*
 * Reports live host, JVM and process memory and CPU readings as JSON properties. Each is computed
 * from RuntimeUtils when it is read, not stored, so every serialization gives current figures. The
 * class holds no state, and unknown properties are ignored on deserialization because these
 * readings cannot be set.
 */
package components.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.utils.RuntimeUtils;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemState {
	
	/**
	 * Memory methods return long values and CPU methods double values, each passed through
	 * unchanged from RuntimeUtils.
	 */
	@JsonProperty
	public long physicalMemory() {
		return RuntimeUtils.getInstance().getPhysicalMemory();
	}
	@JsonProperty
	public long physicalMemoryFree() {
		return RuntimeUtils.getInstance().getFreePhysicalMemory();
	}
	@JsonProperty
	public long jvmMemoryMax() {
		return RuntimeUtils.getInstance().getJVMMaxMemory();
	}
	@JsonProperty
	public long jvmMemoryFreeAllocated() {
		return RuntimeUtils.getInstance().getJVMAllocatedFreeMemory();
	}
	@JsonProperty
	public long jvmMemoryFreeTotal() {
		return RuntimeUtils.getInstance().getJVMTotalFreeMemory();
	}
	@JsonProperty
	public long jvmMemoryTotal() {
		return RuntimeUtils.getInstance().getJVMTotalMemory();
	}
	@JsonProperty
	public long jvmMemoryComitted() {
		return RuntimeUtils.getInstance().getComittedMemory();
	}

	@JsonProperty
	public double systemCpuLoad() {
		return RuntimeUtils.getInstance().getSystemCpuLoad();
	}
	@JsonProperty
	public double agentCpuLoad() {
		return RuntimeUtils.getInstance().getProcessCpuLoad();
	}
	@JsonProperty
	public double agentCpuTime() {
		return RuntimeUtils.getInstance().getProcessCpuTime();
	}

}
