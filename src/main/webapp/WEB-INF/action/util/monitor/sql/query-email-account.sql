SELECT smtp_server, smtp_port, username, password, display_name FROM i_email_account WHERE account_id = '${account_id}'
