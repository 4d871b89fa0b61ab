/*
 * Callback for program searches: onSearchComplete gets the query, status and guide, while errors
 * and cancellation arrive through inherited OnTaskResult methods.
 */
package com.caltaren.app.task.search;

import com.caltaren.app.api.json.ContentService.ProgramGuide;
import com.caltaren.app.task.OnTaskResult;

public interface ITaskProgramSearch extends OnTaskResult{
	
	public void onSearchComplete(String query, int requestStatus, ProgramGuide result);
	
}
