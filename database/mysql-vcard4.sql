-- XEP-0292 vCards of belrilin.db.Repository, keyed by the uid of the server's users table.

create table if not exists vcard4 (
	uid bigint not null primary key,
	fullname varchar(255), title varchar(255), company varchar(255), department varchar(255),
	summary text, vcard mediumtext
);
create table if not exists vcard4_emails (uid bigint not null, email varchar(255) not null, index (uid));
create table if not exists vcard4_phones (uid bigint not null, phone varchar(255) not null, index (uid));

drop procedure if exists TigVCard4UpdateVCard;
drop procedure if exists TigVCard4RemoveVCard;
drop procedure if exists TigVCard4RetrieveVCard;
drop procedure if exists TigVCard4FindVCard;
drop procedure if exists TigVCard4FindJids;
drop procedure if exists TigVCard4RemoveEmails;
drop procedure if exists TigVCard4AddEmail;
drop procedure if exists TigVCard4RemovePhones;
drop procedure if exists TigVCard4AddPhone;
drop function if exists TigVCard4Matches;

delimiter //

create procedure TigVCard4UpdateVCard(_uid bigint, _fullname varchar(255), _title varchar(255),
	_company varchar(255), _department varchar(255), _summary text, _vcard mediumtext)
begin
	replace into vcard4 (uid, fullname, title, company, department, summary, vcard)
		values (_uid, _fullname, _title, _company, _department, _summary, _vcard);
end //

create procedure TigVCard4RemoveVCard(_uid bigint)
begin
	delete from vcard4_emails where uid = _uid;
	delete from vcard4_phones where uid = _uid;
	delete from vcard4 where uid = _uid;
end //

create procedure TigVCard4RetrieveVCard(_uid bigint)
begin
	select vcard from vcard4 where uid = _uid;
end //

-- A null criterion matches any; a given one is matched with like.
create function TigVCard4Matches(_uid bigint, _fullname varchar(255), _title varchar(255),
	_company varchar(255), _department varchar(255), _email varchar(255), _phone varchar(255), _summary text)
	returns boolean reads sql data
begin
	return exists (select 1 from vcard4 v where v.uid = _uid
		and (_fullname is null or v.fullname like _fullname)
		and (_title is null or v.title like _title)
		and (_company is null or v.company like _company)
		and (_department is null or v.department like _department)
		and (_summary is null or v.summary like _summary)
		and (_email is null or exists (select 1 from vcard4_emails e where e.uid = _uid and e.email like _email))
		and (_phone is null or exists (select 1 from vcard4_phones p where p.uid = _uid and p.phone like _phone)));
end //

create procedure TigVCard4FindVCard(_fullname varchar(255), _title varchar(255), _company varchar(255),
	_department varchar(255), _email varchar(255), _phone varchar(255), _summary text, _limit int, _offset int)
begin
	select v.vcard, u.jid from vcard4 v join users u on u.uid = v.uid
		where TigVCard4Matches(v.uid, _fullname, _title, _company, _department, _email, _phone, _summary)
		order by v.uid limit _limit offset _offset;
end //

create procedure TigVCard4FindJids(_fullname varchar(255), _title varchar(255), _company varchar(255),
	_department varchar(255), _email varchar(255), _phone varchar(255), _summary text, _limit int, _offset int)
begin
	select u.jid from vcard4 v join users u on u.uid = v.uid
		where TigVCard4Matches(v.uid, _fullname, _title, _company, _department, _email, _phone, _summary)
		order by v.uid limit _limit offset _offset;
end //

create procedure TigVCard4RemoveEmails(_uid bigint)
begin
	delete from vcard4_emails where uid = _uid;
end //

create procedure TigVCard4AddEmail(_uid bigint, _email varchar(255))
begin
	insert into vcard4_emails (uid, email) values (_uid, _email);
end //

create procedure TigVCard4RemovePhones(_uid bigint)
begin
	delete from vcard4_phones where uid = _uid;
end //

create procedure TigVCard4AddPhone(_uid bigint, _phone varchar(255))
begin
	insert into vcard4_phones (uid, phone) values (_uid, _phone);
end //

delimiter ;
