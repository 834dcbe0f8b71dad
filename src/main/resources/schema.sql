create table sec_function (id int primary key, name varchar(200), rank int, application varchar(100));

create table sec_role (id int primary key, name varchar(200), description varchar(500), rank int, application varchar(100));

create table sec_role_function (role_id int, function_id int, application varchar(100));

create table sec_acl (resource_id varchar(200), role_id int, user_id bigint, account_id bigint, application varchar(100));

create table sec_log_detail (historyLogId bigint, historyById bigint, historyAt timestamp, detail varchar(4000));

-- Written by AdminSessionRepository (sessionId, userId, ip, loginTime, application) and by DAO
-- (session_id, application, user_id, ip, login_time, status, issafe).
create table sec_session (sessionId varchar(100), userId varchar(50), loginTime timestamp, session_id varchar(100),
	user_id bigint, login_time timestamp, status int, issafe int, ip varchar(200), application varchar(100));
