-- The blacklist tables read by com.lordanix.black_list.
create table if not exists t_sys_black_user (
	terminal_id varchar(32),
	lev_tag integer
);

create table if not exists t_sys_black_user_mms (
	terminal_id varchar(32),
	lev_tag integer
);
