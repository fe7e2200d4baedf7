create table sql_repository (
    id int not null primary key,
    namespace varchar(200) not null,
    name varchar(200) not null,
    type varchar(20),
    tag varchar(20),
    cache_type varchar(20),
    sql_content varchar(4000) not null,
    done_date timestamp,
    unique (namespace, name)
)
