-- ROE database: accounts and routing, the XAM answers model, orders, invoices and the catalog.
-- Load into an empty PostgreSQL database: psql -d roe -f src/main/sql/schema.sql

create sequence xam_instance_seq;

create function nvl(p_value text, p_default text) returns text language sql immutable as
$$ select coalesce(p_value, p_default) $$;

-- Accounts and routing ------------------------------------------------------------------------

create table gen_enum_type (enum_type_id serial primary key, enum_type_code text not null unique);
create table gen_enum (
	enum_id serial primary key,
	enum_type_id integer not null references gen_enum_type,
	enum_text_val text not null
);
insert into gen_enum_type (enum_type_code) values ('MSG_TYPE');
insert into gen_enum (enum_type_id, enum_text_val)
	select t.enum_type_id, v from gen_enum_type t,
	unnest(array['ORDER','ORDER_CONV','SHIPMENT','INVOICE','CATALOG','STOCK','PRICES','SALES_ORDER']) v
	where t.enum_type_code = 'MSG_TYPE';

create table bp_leverancier (
	instance_id integer primary key default nextval('xam_instance_seq'),
	int_name text not null unique,
	eva_name text,
	api_key text unique
);
create view bp_leverancier_vw as select * from bp_leverancier;

-- send_recv: 1 the account receives this type, 2 it sends it
create table bp_msg_type (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer not null references bp_leverancier,
	msg_code text not null unique,
	msg_type integer not null references gen_enum,
	send_recv integer not null,
	description text,
	workdir text,
	archivedir text,
	pipeline text,
	uri text,
	token text,
	username text,
	passwd text,
	file_prefix text,
	file_suffix text
);
create view bp_msg_type_vw as select * from bp_msg_type;

create table bp_contract (
	instance_id integer primary key default nextval('xam_instance_seq'),
	c_from integer not null references bp_leverancier,
	c_to integer not null references bp_leverancier
);
create view bp_contract_vw as select * from bp_contract;

create table roe_message (
	message_id serial primary key,
	trx_id text,
	from_id integer,
	to_id integer,
	src_file text,
	dest_file text,
	created timestamp default now()
);

-- Records that the XAM answers fill. Every record has an instance_id and its parent's id. ------

create table bp_order (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer, trx_id text,
	reference text, order_date text, deliver_date text, currencycode text, target text, order_state text,
	customer_id text, customer_firstname text, customer_lastname text,
	sh_addressed_to text, sh_street text, sh_houseno text, sh_city text, sh_zipcode text, sh_country text,
	inv_addressed_to text, inv_street text, inv_houseno text, inv_city text, inv_zipcode text, inv_country text,
	uco_addressed_to text, uco_street text, uco_houseno text, uco_city text, uco_zipcode text, uco_country text,
	tracking_id text, tracking_name text, carrier_id text, carrier_name text
);
create view bp_order_vw as select * from bp_order;

create table bp_order_line (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer references bp_order, trx_id text,
	reference text, backend_id text, ean text, description text,
	quantity_ordered numeric, unit_cost numeric, unit_price_in_tax numeric, tax_pct numeric, total_amount numeric,
	back_order_quantity numeric, cancelled_quantity numeric, delivered_quantity numeric, delivery_date text
);
create view bp_order_line_vw as select * from bp_order_line order by instance_id;

create table bp_invoice (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer, trx_id text,
	sender text, invoice_number text, invoice_date text, reference text, currency text,
	total_tax numeric, total_invoice numeric, total_discount numeric, total_charge numeric
);
create view bp_invoice_vw as select * from bp_invoice;

create table bp_invoice_line (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer references bp_invoice, trx_id text,
	backend_id text, reference text, delivered_quantity numeric, invoiced_quantity numeric,
	tax_rate numeric, unit_price numeric, unit_price_in_tax numeric
);
create view bp_invoice_line_vw as select * from bp_invoice_line order by instance_id;

create table bp_invoice_charge (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer references bp_invoice, trx_id text, amount numeric, is_duty_free text
);
create view bp_invoice_charge_vw as select * from bp_invoice_charge order by instance_id;
create table bp_invoice_discounts (like bp_invoice_charge including defaults);
create view bp_invoice_discounts_vw as select * from bp_invoice_discounts order by instance_id;
create table bp_invoice_line_charge (like bp_invoice_charge including defaults);
create view bp_invoice_line_charge_vw as select * from bp_invoice_line_charge order by instance_id;
create table bp_invoice_line_disc (like bp_invoice_charge including defaults);
create view bp_invoice_line_disc_vw as select * from bp_invoice_line_disc order by instance_id;

create table bp_sales_order (
	instance_id integer primary key default nextval('xam_instance_seq'),
	so_backend_id text, so_creation_time text, so_currency_code text, so_cd_greeting text,
	so_cust_backend_id text, so_cust_email text, so_cust_firstname text, so_cust_lastname text,
	so_cust_language text, so_cust_phone text,
	so_bill_addressed_to text, so_bill_street text, so_bill_houseno text, so_bill_zipcode text,
	so_bill_city text, so_bill_region text, so_bill_country text,
	so_sh_addressed_to text, so_sh_street text, so_sh_houseno text, so_sh_zipcode text,
	so_sh_city text, so_sh_region text, so_sh_country text,
	so_sh_info_method text, so_sh_info_taxrate numeric, so_sh_info_unitprice numeric
);
create view bp_sales_order_vw as select * from bp_sales_order;
create table bp_sales_order_line (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer references bp_sales_order,
	sol_backend_id text, sol_custom_id text, sol_description text, sol_type text, sol_cd_gift_wrap text,
	sol_quantity numeric, sol_taxrate numeric, sol_unitprice_in_tax numeric
);
create view bp_sales_order_line_vw as select * from bp_sales_order_line order by instance_id;
create table bp_sol_discount (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer references bp_sales_order_line,
	sold_backend_id text, sold_description text, sold_amount numeric
);
create view bp_sol_discount_vw as select * from bp_sol_discount order by instance_id;
create table bp_sales_order_payment (
	instance_id integer primary key default nextval('xam_instance_seq'),
	parent_id integer references bp_sales_order,
	sop_backend_id text, sop_method text, sop_amount numeric, sop_data text
);
create view bp_sales_order_payment_vw as select * from bp_sales_order_payment order by instance_id;

-- The XAM answers model -------------------------------------------------------------------------

create table xam_context (
	context_id serial primary key,
	context_code text not null unique,
	table_name text not null
);

-- A question is a tag of one context; column_name is null for a collection of child records
-- (Lines, Charges, Discounts). Two tags may fill one column.
create table xam_question (
	question_id serial primary key,
	context_id integer not null references xam_context,
	question_name text not null,
	column_name text,
	unique (context_id, question_name)
);
create view xam_context_question as
	select context_id, question_id, question_id as display_order from xam_question;

create table xam_trx (
	trx_id text primary key default nextval('xam_instance_seq')::text,
	session_id text,
	user_id integer,
	created timestamp default now(),
	committed timestamp
);

-- field_id is the answer's path: [parent field "."] field, where a field is "N<nr>_<question>" for
-- the nr-th new record of the transaction and "I<instance_id>_<question>" for an existing record.
create table xam_tmp_answer (
	answer_id serial primary key,
	answer text,
	answer_else text,
	question_id integer references xam_question,
	instance_id integer,
	field_id text,
	trx_id text
);

create schema xam_transactions;
create schema xam_api;
create schema xam_process;

create function xam_transactions.create_trx(p_session_id text, p_user_id integer, out p_trx_id text)
language sql as
$$ insert into xam_trx (session_id, user_id) values (p_session_id, p_user_id) returning trx_id $$;

create function xam_transactions.commit(p_trx_id text, out p_result integer)
language sql as
$$ update xam_trx set committed = now() where trx_id = p_trx_id returning 0 $$;

create function xam_api.get_question_info(p_context_code text, p_tag text, p_instance_id integer,
	p_new_instance_nr integer, out p_field_id text, out p_question_id integer)
language plpgsql as $$
begin
	select q.question_id into p_question_id from xam_question q join xam_context c using (context_id)
		where c.context_code = p_context_code and q.question_name = p_tag;
	if p_question_id is null then
		raise exception 'Unknown field %.%', p_context_code, p_tag;
	end if;
	p_field_id := case when p_instance_id is not null then 'I' || p_instance_id
		else 'N' || coalesce(p_new_instance_nr, 0) end || '_' || p_question_id;
end $$;

create function xam_api.create_answer(p_trx_id text, p_parent_id integer, p_question_id integer,
	p_field_path text, p_answer text, p_answer_else text, out p_result integer)
language sql as $$
	insert into xam_tmp_answer (answer, answer_else, question_id, instance_id, field_id, trx_id)
	values (p_answer, nvl(p_answer_else, ''), p_question_id, p_parent_id, p_field_path, p_trx_id)
	returning 0
$$;

-- Applies a transaction's answers: one new record per new-instance number, tied to the record of
-- the parent number in its path, then every answer written into its record's column. The first
-- new record without a parent is the new top record.
create function xam_process.process(p_trx_id text, p_user_id integer, p_instance_id integer,
	out p_result integer, out p_new_instance_id integer)
language plpgsql as $$
declare
	r record;
	v_ids integer[] := '{}';
	v_id integer;
begin
	for r in
		select nr, min(parent_nr) parent_nr, min(c.table_name) table_name
		from (select substring(field_id from '(?:^|\.)N(\d+)_\d+$')::integer nr,
				substring(field_id from '^N(\d+)_\d+\.')::integer parent_nr, question_id
			from xam_tmp_answer where trx_id = p_trx_id) a
		join xam_question using (question_id) join xam_context c using (context_id)
		where nr is not null group by nr order by nr
	loop
		execute format('insert into %I (parent_id, trx_id) values ($1, $2) returning instance_id', r.table_name)
			into v_id using v_ids[r.parent_nr + 1], p_trx_id;
		v_ids[r.nr + 1] := v_id;
		if r.parent_nr is null and p_new_instance_id is null then
			p_new_instance_id := v_id;
		end if;
	end loop;

	for r in
		select a.answer, c.table_name, q.column_name,
			format_type(att.atttypid, att.atttypmod) column_type,
			coalesce(v_ids[substring(a.field_id from '(?:^|\.)N(\d+)_\d+$')::integer + 1],
				substring(a.field_id from '(?:^|\.)I(\d+)_\d+$')::integer) target_id
		from xam_tmp_answer a join xam_question q using (question_id) join xam_context c using (context_id)
		join pg_attribute att on att.attrelid = c.table_name::regclass and att.attname = q.column_name
		where a.trx_id = p_trx_id order by a.answer_id
	loop
		execute format('update %I set %I = cast(nullif($1, '''') as %s) where instance_id = $2',
			r.table_name, r.column_name, r.column_type) using r.answer, r.target_id;
	end loop;

	delete from xam_tmp_answer where trx_id = p_trx_id;
	p_result := 0;
end $$;

-- Contexts and their tags: context code, table, tag, column
insert into xam_context (context_code, table_name) values
	('ORDER', 'bp_order'), ('ORDER_LINE', 'bp_order_line'), ('INVOICE', 'bp_invoice'),
	('INVOICE_CHARGE', 'bp_invoice_charge'), ('INVOICE_DISCOUNTS', 'bp_invoice_discounts'),
	('INVOICE_LINE', 'bp_invoice_line'), ('INVOICE_LINE_CHARGE', 'bp_invoice_line_charge'),
	('INVOICE_LINE_DISCOUNT', 'bp_invoice_line_disc');

insert into xam_question (context_id, question_name, column_name)
select c.context_id, q.tag, q.col from xam_context c join (values
	('ORDER', 'Reference', 'reference'), ('ORDER', 'OrderDate', 'order_date'),
	('ORDER', 'RequestedDeliveryDate', 'deliver_date'), ('ORDER', 'CurrencyCode', 'currencycode'),
	('ORDER', 'Target', 'target'), ('ORDER', 'OrderState', 'order_state'),
	('ORDER', 'Customer.ID', 'customer_id'), ('ORDER', 'Customer.FirstName', 'customer_firstname'),
	('ORDER', 'Customer.LastName', 'customer_lastname'),
	('ORDER', 'ShippingAddress.AddressedTo', 'sh_addressed_to'), ('ORDER', 'ShippingAddress.Street', 'sh_street'),
	('ORDER', 'ShippingAddress.HouseNumber', 'sh_houseno'), ('ORDER', 'ShippingAddress.City', 'sh_city'),
	('ORDER', 'ShippingAddress.ZipCode', 'sh_zipcode'), ('ORDER', 'ShippingAddress.Country', 'sh_country'),
	('ORDER', 'InvoiceAddress.AddressedTo', 'inv_addressed_to'), ('ORDER', 'InvoiceAddress.Street', 'inv_street'),
	('ORDER', 'InvoiceAddress.HouseNumber', 'inv_houseno'), ('ORDER', 'InvoiceAddress.City', 'inv_city'),
	('ORDER', 'InvoiceAddress.ZipCode', 'inv_zipcode'), ('ORDER', 'InvoiceAddress.Country', 'inv_country'),
	('ORDER', 'UltimateConsignee.AddressedTo', 'uco_addressed_to'), ('ORDER', 'UltimateConsignee.Street', 'uco_street'),
	('ORDER', 'UltimateConsignee.HouseNumber', 'uco_houseno'), ('ORDER', 'UltimateConsignee.City', 'uco_city'),
	('ORDER', 'UltimateConsignee.ZipCode', 'uco_zipcode'), ('ORDER', 'UltimateConsignee.Country', 'uco_country'),
	('ORDER', 'Tracking.ID', 'tracking_id'), ('ORDER', 'Tracking.Link', 'tracking_name'),
	('ORDER', 'Carrier.ID', 'carrier_id'), ('ORDER', 'Carrier.Name', 'carrier_name'),
	('ORDER', 'Lines', null),
	('ORDER_LINE', 'Reference', 'reference'), ('ORDER_LINE', 'BackendID', 'backend_id'),
	('ORDER_LINE', 'Barcode', 'ean'), ('ORDER_LINE', 'Description', 'description'),
	('ORDER_LINE', 'QuantityOrdered', 'quantity_ordered'), ('ORDER_LINE', 'UnitCost', 'unit_cost'),
	('ORDER_LINE', 'UnitPrice', 'unit_cost'), ('ORDER_LINE', 'UnitPriceInTax', 'unit_price_in_tax'),
	('ORDER_LINE', 'TaxPercentage', 'tax_pct'), ('ORDER_LINE', 'TotalAmount', 'total_amount'),
	('ORDER_LINE', 'BackOrderQuantity', 'back_order_quantity'),
	('ORDER_LINE', 'CancelledQuantity', 'cancelled_quantity'),
	('ORDER_LINE', 'DeliveredQuantity', 'delivered_quantity'), ('ORDER_LINE', 'DeliveryDate', 'delivery_date'),
	('INVOICE', 'Sender', 'sender'), ('INVOICE', 'InvoiceNumber', 'invoice_number'),
	('INVOICE', 'InvoiceDate', 'invoice_date'), ('INVOICE', 'Reference', 'reference'),
	('INVOICE', 'Currency', 'currency'), ('INVOICE', 'Totals.TaxAmount', 'total_tax'),
	('INVOICE', 'Totals.InvoiceAmount', 'total_invoice'), ('INVOICE', 'Totals.DiscountAmount', 'total_discount'),
	('INVOICE', 'Totals.ChargeAmount', 'total_charge'),
	('INVOICE', 'Lines', null), ('INVOICE', 'Charges', null), ('INVOICE', 'Discounts', null),
	('INVOICE_LINE', 'BackendID', 'backend_id'), ('INVOICE_LINE', 'Reference', 'reference'),
	('INVOICE_LINE', 'DeliveredQuantity', 'delivered_quantity'),
	('INVOICE_LINE', 'InvoicedQuantity', 'invoiced_quantity'), ('INVOICE_LINE', 'TaxRate', 'tax_rate'),
	('INVOICE_LINE', 'UnitPrice', 'unit_price'), ('INVOICE_LINE', 'UnitPriceInTax', 'unit_price_in_tax'),
	('INVOICE_LINE', 'Charges', null), ('INVOICE_LINE', 'Discounts', null)
) q (ctx, tag, col) on c.context_code = q.ctx;

-- Charges and discounts take "Amount" and "IsDutyFree" with or without a "Charge." or "Discount."
insert into xam_question (context_id, question_name, column_name)
select c.context_id, p.prefix || q.tag, q.col from xam_context c
	cross join (values ('Amount', 'amount'), ('IsDutyFree', 'is_duty_free')) q (tag, col)
	cross join (values (''), ('Charge.'), ('Discount.')) p (prefix)
	where c.context_code in ('INVOICE_CHARGE', 'INVOICE_DISCOUNTS', 'INVOICE_LINE_CHARGE', 'INVOICE_LINE_DISCOUNT');

-- The product catalog ------------------------------------------------------------------------------

create table roe_catalog (
	leverancier_id integer not null references bp_leverancier,
	backend_id text not null,
	ean text,
	brand text,
	description text,
	purchase_price numeric,
	currency text,
	in_stock integer not null default 0,
	deleted integer not null default 0,
	is_incompleet integer not null default 0,
	primary key (leverancier_id, backend_id)
);
create view bp_catalog_vw as select leverancier_id as parent_id, * from roe_catalog;

-- Staging tables, one column a field of the supplier's file, in the file's order
create table roe_catalog_dimass_catalog (backend_id text, ean text, brand text, description text, purchase_price text, currency text);
create table roe_catalog_dimass_stock (backend_id text, in_stock text);
create table roe_catalog_joba_leisure_catalog (like roe_catalog_dimass_catalog);
create table roe_catalog_joba_leisure_stock (like roe_catalog_dimass_stock);
create table roe_catalog_amacom_catalog (like roe_catalog_dimass_catalog);
create table roe_catalog_amacom_stock (like roe_catalog_dimass_stock);
create table roe_catalog_vepabins (backend_id text, ean text, brand text, description text, purchase_price text, currency text, in_stock text);
create table roe_catalog_timbletoys (backend_id text, ean text, brand text, description text, purchase_price text, in_stock text);
create table roe_catalog_techdata_products (like roe_catalog_dimass_catalog);
create table roe_catalog_techdata_hourly (like roe_catalog_dimass_stock);
create table roe_catalog_techdata_prices (backend_id text, purchase_price text);

create schema roe_catalog;

-- Merges the rows of p_source (backend_id, ean, brand, description, purchase_price, currency,
-- in_stock; a null keeps the stored value) into the supplier's catalog by backend_id. New
-- products are added only when p_insert is set. Products without EAN, description or price are
-- marked incomplete.
create function roe_catalog.merge(p_int_name text, p_source text, p_insert boolean,
	out updated_records integer, out inserted_records integer)
language plpgsql as $$
declare
	v_leverancier integer := (select instance_id from bp_leverancier where int_name = p_int_name);
begin
	execute format('update roe_catalog c set ean = coalesce(s.ean, c.ean), brand = coalesce(s.brand, c.brand),
		description = coalesce(s.description, c.description),
		purchase_price = coalesce(s.purchase_price, c.purchase_price), currency = coalesce(s.currency, c.currency),
		in_stock = coalesce(s.in_stock, c.in_stock), deleted = 0
		from (%s) s where c.leverancier_id = $1 and c.backend_id = s.backend_id', p_source) using v_leverancier;
	get diagnostics updated_records = row_count;
	inserted_records := 0;
	if p_insert then
		execute format('insert into roe_catalog (leverancier_id, backend_id, ean, brand, description, purchase_price, currency, in_stock)
			select $1, s.backend_id, s.ean, s.brand, s.description, s.purchase_price, s.currency, coalesce(s.in_stock, 0)
			from (%s) s where not exists (select 1 from roe_catalog c where c.leverancier_id = $1 and c.backend_id = s.backend_id)',
			p_source) using v_leverancier;
		get diagnostics inserted_records = row_count;
	end if;
	update roe_catalog set is_incompleet = case when coalesce(ean, '') = '' or coalesce(description, '') = ''
		or purchase_price is null then 1 else 0 end where leverancier_id = v_leverancier;
end $$;

-- Counts the supplier's incomplete products.
create function roe_catalog.validate(p_int_name text, out invalid_records integer, out total_records integer)
language sql as $$
	select count(*) filter (where is_incompleet = 1), count(*) from roe_catalog c
	join bp_leverancier l on l.instance_id = c.leverancier_id where l.int_name = p_int_name
$$;

create function roe_catalog.dimass_update_catalog(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Dimass', 'select backend_id, ean, brand, description, purchase_price::numeric, currency, null::integer in_stock from roe_catalog_dimass_catalog', true) $$;
create function roe_catalog.dimass_update_stock(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Dimass', 'select backend_id, null ean, null brand, null description, null::numeric purchase_price, null currency, in_stock::integer from roe_catalog_dimass_stock', false) $$;
create function roe_catalog.dimass_validate_catalog(out invalid_records integer, out total_records integer) language sql as
$$ select * from roe_catalog.validate('Dimass') $$;

create function roe_catalog.joba_leisure_update_catalog(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('JobaLeisure', 'select backend_id, ean, brand, description, purchase_price::numeric, currency, null::integer in_stock from roe_catalog_joba_leisure_catalog', true) $$;
create function roe_catalog.joba_leisure_update_stock(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('JobaLeisure', 'select backend_id, null ean, null brand, null description, null::numeric purchase_price, null currency, in_stock::integer from roe_catalog_joba_leisure_stock', false) $$;
create function roe_catalog.joba_leisure_validate_catalog(out invalid_records integer, out total_records integer) language sql as
$$ select * from roe_catalog.validate('JobaLeisure') $$;

create function roe_catalog.amacom_update_catalog(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Amacom', 'select backend_id, ean, brand, description, purchase_price::numeric, currency, null::integer in_stock from roe_catalog_amacom_catalog', true) $$;
create function roe_catalog.amacom_update_stock(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Amacom', 'select backend_id, null ean, null brand, null description, null::numeric purchase_price, null currency, in_stock::integer from roe_catalog_amacom_stock', false) $$;
create function roe_catalog.amacom_validate_catalog(out invalid_records integer, out total_records integer) language sql as
$$ select * from roe_catalog.validate('Amacom') $$;

create function roe_catalog.vepabins_update_catalog(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('VepaBins', 'select backend_id, ean, brand, description, purchase_price::numeric, coalesce(nullif(currency, ''''), ''EUR'') currency, in_stock::integer from roe_catalog_vepabins', true) $$;
create function roe_catalog.vepabins_update_stock(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('VepaBins', 'select backend_id, null ean, null brand, null description, null::numeric purchase_price, null currency, in_stock::integer from roe_catalog_vepabins', false) $$;
create function roe_catalog.vepabins_validate_catalog(out invalid_records integer, out total_records integer) language sql as
$$ select * from roe_catalog.validate('VepaBins') $$;

create function roe_catalog.thimbletoys_update_catalog(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Thimbletoys', 'select backend_id, ean, brand, description, purchase_price::numeric, ''EUR'' currency, in_stock::integer from roe_catalog_timbletoys', true) $$;
create function roe_catalog.thimbletoys_update_stock(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Thimbletoys', 'select backend_id, null ean, null brand, null description, null::numeric purchase_price, null currency, in_stock::integer from roe_catalog_timbletoys', false) $$;
create function roe_catalog.thimbletoys_validate_catalog(out invalid_records integer, out total_records integer) language sql as
$$ select * from roe_catalog.validate('Thimbletoys') $$;

create function roe_catalog.techdata_update_catalog(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Techdata', 'select backend_id, ean, brand, description, purchase_price::numeric, currency, null::integer in_stock from roe_catalog_techdata_products', true) $$;
create function roe_catalog.techdata_update_stock(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Techdata', 'select backend_id, null ean, null brand, null description, null::numeric purchase_price, null currency, in_stock::integer from roe_catalog_techdata_hourly', false) $$;
create function roe_catalog.techdata_update_price(out updated_records integer, out inserted_records integer) language sql as
$$ select * from roe_catalog.merge('Techdata', 'select backend_id, null ean, null brand, null description, purchase_price::numeric, null currency, null::integer in_stock from roe_catalog_techdata_prices', false) $$;
create function roe_catalog.techdata_validate_catalog(out invalid_records integer, out total_records integer) language sql as
$$ select * from roe_catalog.validate('Techdata') $$;
