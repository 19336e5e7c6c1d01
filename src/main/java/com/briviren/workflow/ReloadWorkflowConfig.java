/*
 * Runs the inherited table-manager service, then reloads the shared workflow configuration and
 * returns the inherited result code.
 */
package com.briviren.workflow;

import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.config.DefaultConfiguration;

import dinamica.GenericTableManager;
import dinamica.Recordset;

public class ReloadWorkflowConfig extends GenericTableManager{

	@Override
	public int service(Recordset inputParams) throws Throwable{
		int rc = super.service(inputParams);
		// reload the workflow configuration so the table changes take effect
		 try {
			DefaultConfiguration.INSTANCE.load(null);
		} catch (FactoryException e) {
			e.printStackTrace();
			// A failed reload reaches the caller only after the table update from the super call
			// has already run.
			throw  e;
		}
		
		return rc;
	}
}
