create table if not exists pmzhbslog (pmzhbslogid integer, contentuid varchar(32), servicedefinitionorinstanceid integer,
	owner_objectid integer, owner_objectname varchar(32), logtype varchar(32), message_group varchar(255),
	message_key varchar(255), uservisible integer, time timestamp);
create table if not exists pmzhbslogp (pmzhbslogpid integer, contentuid varchar(32), index integer,
	parm_string varchar(4000), logentryid integer);
create sequence if not exists pmzhbslogidseq start with 1;
create sequence if not exists pmzhbslogpidseq start with 1;
