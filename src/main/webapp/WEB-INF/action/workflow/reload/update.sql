MERGE INTO OS_WORKFLOWDEFS (WF_NAME, WF_DEFINITION) KEY (WF_NAME) VALUES (${fld:wf_name}, ${fld:wf_definition})
