SELECT n.send_type, COALESCE(n.is_sms, '1') AS is_sms, n.sms_user_tuid, n.sms_receiver, n.sms_account,
       a.self_key, a.password, a.dealer_code, COALESCE(n.is_email, '1') AS is_email, n.email_user_tuid,
       n.email_receiver, n.copy_user_tuid, n.copy_to, n.email_account
FROM i_interface_task t
LEFT JOIN i_interface_notice n ON n.task_tuid = t.tuid
LEFT JOIN i_sms_account a ON a.sms_account = n.sms_account
WHERE t.tuid = '${tuid}'
