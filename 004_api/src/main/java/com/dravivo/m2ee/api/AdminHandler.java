/*
 * Declares a deprecated registry for looking up, listing and adding admin and monitoring actions,
 * which also receives Observer updates.
 */
package com.dravivo.m2ee.api;

import java.util.Collection;
import java.util.Observer;

@Deprecated
public interface AdminHandler extends Observer {

	public AdminAction getAdminAction(String actionname);

	public Collection<AdminAction> getAdminActions();

	public void addAdminAction(AdminAction action);

	public void addMonitoringAction(AdminAction monitoringAction);

}
