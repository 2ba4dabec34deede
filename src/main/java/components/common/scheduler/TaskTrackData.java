/*
 * Persists the last and planned execution times of one task as an XML file named after the task's
 * class, in the task's tracking directory, with a .bak copy beside it. load fills this instance
 * from the XML file and falls back to the backup when reading fails. save can first copy the
 * current file to the backup and then overwrites it. checkTrack tells whether the planned run is
 * still within one minute of now. The accessors, load and save synchronize on the instance, so
 * they don't interleave with each other.
 */
package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskTrackData
{
	private Date lastExecution = null;
	private Date plannedExecution = null;

//getter and setter
	public synchronized Date getLastExecution()
	{
		return lastExecution;
	}

	public synchronized void setLastExecution(Date lastExecution)
	{
		this.lastExecution = lastExecution;
	}

	public synchronized Date getPlannedExecution()
	{
		return plannedExecution;
	}

	public synchronized void setPlannedExecution(Date plannedExecution)
	{
		this.plannedExecution = plannedExecution;
	}


	/**
	 * Returns false only when the main file is absent; the backup is not consulted then. If the
	 * main file fails to read and no backup exists, the original exception is rethrown. A failure
	 * while reading the backup propagates.
	 */
	public synchronized boolean load(Task task) throws XMLStreamException, IOException {
		String fileName = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".xml";
		String bakName = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".bak";

		if (Files.exists(Paths.get(fileName,""), LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(fileName, this);
				return true;
			} catch (Exception e) {
				if (Files.exists(Paths.get(bakName, ""), LinkOption.NOFOLLOW_LINKS)) {
					XMLMapper.updateFromXMLFile(bakName, this);
					return true;
				} else {
					throw e;
				}
			}
		}

		return false;
	}

	public synchronized void save(Task task, boolean writeBak) throws XMLStreamException, IOException {
		String fileName = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".xml";
		String bakName = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".bak";

		// The copy is made before the overwrite, so the .bak keeps the previous contents if
		// writing the new file fails.
		if (writeBak) {
			if (FileUtils.exists(fileName))
				FileUtils.copy(fileName, bakName, true);
		}
		XMLMapper.toXMLFile(this, fileName);
	}

	/**
	 * With no planned time this returns true. Example: planned 10:00 gives a limit of 10:01, so
	 * true at 10:00:59 and false at 10:01:01.
	 */
	public boolean checkTrack(Task task)
	{
		if (plannedExecution != null)
		{
			Calendar current=Calendar.getInstance();
			current.setTime(new Date());
			Calendar planned=Calendar.getInstance();
			planned.setTime(plannedExecution);
			planned.add(Calendar.MINUTE, 1);
			if (current.after(planned))
			{
				return false;
			}
		}
		return true;
	}

}
