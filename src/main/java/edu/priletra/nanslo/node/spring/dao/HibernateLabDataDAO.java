/*
 * Stores lab data files belonging to a parent record, reads them either as whole entities or as a
 * reduced set of columns, and bulk-deletes old files.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.LabDataFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateLabDataDAO extends HibernateGenericDAO<LabDataFile>
		implements LabDataDAO {

	@Override
	Class<LabDataFile> componentClass() {
		return LabDataFile.class;
	}

	@Override
	public List<LabDataFile> findLabDataForLabSession(Long pid, boolean returnData) {
		List<LabDataFile> results = new ArrayList<LabDataFile>();
		// Without returnData only five columns are selected. Each row array is passed, in this
		// column order, to the LabDataFile array constructor, so changing the select list changes
		// what that constructor receives.
		String query = "select f.id, f.createdDate, f.dataName, f.contentType, f.parent from LabDataFile f where f.parent.id = :pid";
		if (returnData) {
			query = "from LabDataFile f where f.parent.id = :pid";
		}
		Query q = getSession().createQuery(query);
		q.setLong("pid", pid);
		if (returnData) {
			results = q.list();
		} else {
			List<Object[]> rows = (List<Object[]>)q.list();
			for (Object[] cols : rows) {
				results.add(new LabDataFile(cols));
			}
		}
		return results;
	}
	
    @Override
    public LabDataFile createLabDataFile(LabDataFile file) {
    	// The creation date is always set to now, overwriting any value already on the file;
    	// deleteLabDataFiles compares against this date.
    	file.setCreatedDate(new Date());
        getSession().saveOrUpdate(file);
        return file;
    }

	@Override
	public int deleteLabDataFiles(Date priorToDate) {
		// Removes in bulk all files created strictly before the given date and returns how many
		// rows went.
		Query q = getSession().createQuery("delete from LabDataFile f where f.createdDate < :date");
		q.setTimestamp("date", priorToDate);
		int result = q.executeUpdate();
	    
	    return result;
	}
	
	
}
