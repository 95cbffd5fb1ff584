-- Local configuration of this machine (not part of the product): suppliers, EVA, their message
-- types, tokens, directories under var/ (relative to the working directory the programs start in)
-- and the addresses of the stand-ins in stubs/, all on loopback.
-- Load after src/main/sql/schema.sql: psql -d roe -f stubs/sql/config.sql

insert into bp_leverancier (int_name, eva_name, api_key) values
	('EVA', 'EVA', 'eva-key'),
	('Amacom', 'Amacom', 'amacom-key'),
	('Dimass', 'Dimass', 'dimass-key'),
	('JobaLeisure', 'Joba Leisure', 'jobaleisure-key'),
	('Techdata', 'Tech Data', 'techdata-key'),
	('Thimbletoys', 'Thimble Toys', 'thimbletoys-key'),
	('VepaBins', 'Vepa Bins', 'vepabins-key'),
	('Cynax', 'Cynax', 'cynax-key');

insert into bp_contract (c_from, c_to)
	select l.instance_id, e.instance_id from bp_leverancier l, bp_leverancier e
	where e.int_name = 'EVA' and l.int_name <> 'EVA';

-- supplier, code, type, send_recv, description, directory under var/, pipeline, uri, token,
-- username, passwd, file_prefix, file_suffix
insert into bp_msg_type (parent_id, msg_code, msg_type, send_recv, description, workdir, archivedir, pipeline,
	uri, token, username, passwd, file_prefix, file_suffix)
select l.instance_id, m.code, e.enum_id, m.send_recv, m.description, 'var/' || m.dir || '/work/', 'var/' || m.dir || '/archive/',
	m.pipeline, m.uri, m.token, m.username, m.passwd, m.file_prefix, m.file_suffix
from (values
	('EVA', 'EVA_ORDER', 'ORDER', 2, 'Orders from EVA', 'eva/order', 'nl.veltetra.roe.eva.pipelines.ProcessOrder', null, null, null, null, null, null),
	('EVA', 'EVA_CATALOG', 'CATALOG', 1, 'Product lists to EVA', 'eva/catalog', null, 'http://127.0.0.1:8091/eva/catalog', 'eva-token', null, null, null, null),
	('EVA', 'EVA_STOCK', 'STOCK', 1, 'Stock updates to EVA', 'eva/stock', null, 'http://127.0.0.1:8091/eva/stock', 'eva-token', null, null, null, null),
	('EVA', 'EVA_INVOICE', 'INVOICE', 1, 'Invoices to EVA', 'eva/invoice', null, 'http://127.0.0.1:8091/eva/invoice', 'eva-token', null, null, null, null),
	('EVA', 'EVA_ORDER_CONV', 'ORDER_CONV', 1, 'Order confirmations to EVA', 'eva/orderconv', null, 'http://127.0.0.1:8091/eva/orderconfirmation', 'eva-token', null, null, null, null),
	('EVA', 'EVA_SHIPMENT', 'SHIPMENT', 1, 'Shipment confirmations to EVA', 'eva/shipment', null, 'http://127.0.0.1:8091/eva/shipment', 'eva-token', null, null, null, null),
	('EVA', 'EVA_SALES_ORDER', 'SALES_ORDER', 1, 'Sales orders to EVA', 'eva/salesorder', null, 'http://127.0.0.1:8091/eva/salesorder', 'eva-token', null, null, null, null),

	('Amacom', 'AMACOM_ORDER', 'ORDER', 1, 'Orders to Amacom', 'amacom/order', null, null, null, null, null, 'order_', '.json'),
	('Amacom', 'AMACOM_CATALOG', 'CATALOG', 2, 'Amacom catalog', 'amacom/catalog', 'nl.veltetra.roe.api.amacom.pipelines.CatalogProducts', null, null, null, null, null, null),
	('Amacom', 'AMACOM_STOCK', 'STOCK', 2, 'Amacom stock', 'amacom/stock', 'nl.veltetra.roe.api.amacom.pipelines.CatalogStock', null, null, null, null, null, null),

	('Dimass', 'DIMASS_ORDER', 'ORDER', 1, 'Orders to Dimass', 'dimass/order', null, null, null, null, null, 'order_', '.xml'),
	('Dimass', 'DIMASS_ORDER_CONV', 'ORDER_CONV', 2, 'Dimass order confirmations', 'dimass/orderconv', 'nl.veltetra.roe.api.dimass.pipelines.RetrieveOrderConfirmations', null, null, null, null, null, null),
	('Dimass', 'DIMASS_SHIPMENT', 'SHIPMENT', 2, 'Dimass shipments', 'dimass/shipment', 'nl.veltetra.roe.api.dimass.pipelines.RetrieveShipmentConfirmations', null, null, null, null, null, null),
	('Dimass', 'DIMASS_INVOICE', 'INVOICE', 2, 'Dimass invoices', 'dimass/invoice', 'nl.veltetra.roe.api.dimass.pipelines.RetrieveInvoices', null, null, null, null, null, null),
	('Dimass', 'DIMASS_CATALOG', 'CATALOG', 2, 'Dimass catalog', 'dimass/catalog', 'nl.veltetra.roe.api.dimass.pipelines.CatalogProducts', null, null, null, null, null, null),
	('Dimass', 'DIMASS_STOCK', 'STOCK', 2, 'Dimass stock', 'dimass/stock', 'nl.veltetra.roe.api.dimass.pipelines.CatalogStock', null, null, null, null, null, null),

	('JobaLeisure', 'JOBA_ORDER', 'ORDER', 1, 'Orders to JobaLeisure', 'jobaleisure/order', null, null, null, null, null, 'order_', '.xml'),
	('JobaLeisure', 'JOBA_ORDER_CONV', 'ORDER_CONV', 2, 'JobaLeisure order confirmations', 'jobaleisure/orderconv', 'nl.veltetra.roe.api.jobaleisure.pipelines.RetrieveOrderConfirmations', null, null, null, null, null, null),
	('JobaLeisure', 'JOBA_SHIPMENT', 'SHIPMENT', 2, 'JobaLeisure shipments', 'jobaleisure/shipment', 'nl.veltetra.roe.api.jobaleisure.pipelines.RetrieveShipmentConfirmations', null, null, null, null, null, null),
	('JobaLeisure', 'JOBA_INVOICE', 'INVOICE', 2, 'JobaLeisure invoices', 'jobaleisure/invoice', 'nl.veltetra.roe.api.jobaleisure.pipelines.RetrieveInvoices', null, null, null, null, null, null),
	('JobaLeisure', 'JOBA_CATALOG', 'CATALOG', 2, 'JobaLeisure catalog', 'jobaleisure/catalog', 'nl.veltetra.roe.api.jobaleisure.pipelines.CatalogProducts', null, null, null, null, null, null),
	('JobaLeisure', 'JOBA_STOCK', 'STOCK', 2, 'JobaLeisure stock', 'jobaleisure/stock', 'nl.veltetra.roe.api.jobaleisure.pipelines.CatalogStock', null, null, null, null, null, null),

	('VepaBins', 'VEPA_ORDER', 'ORDER', 1, 'Orders to VepaBins', 'vepabins/order', null, null, null, null, null, 'order_', '.xml'),
	('VepaBins', 'VEPA_ORDER_CONV', 'ORDER_CONV', 2, 'VepaBins order confirmations', 'vepabins/orderconv', 'nl.veltetra.roe.vepabins.pipelines.RetrieveOrderConfirmations', null, null, null, null, null, null),
	('VepaBins', 'VEPA_SHIPMENT', 'SHIPMENT', 2, 'VepaBins shipments', 'vepabins/shipment', 'nl.veltetra.roe.vepabins.pipelines.RetrieveShipmentConfirmations', null, null, null, null, null, null),
	('VepaBins', 'VEPA_INVOICE', 'INVOICE', 2, 'VepaBins invoices', 'vepabins/invoice', 'nl.veltetra.roe.vepabins.pipelines.RetrieveInvoices', null, null, null, null, null, null),
	('VepaBins', 'VEPA_CATALOG', 'CATALOG', 2, 'VepaBins catalog', 'vepabins/catalog', 'nl.veltetra.roe.vepabins.pipelines.CatalogProducts', null, null, null, null, null, null),
	('VepaBins', 'VEPA_STOCK', 'STOCK', 2, 'VepaBins stock', 'vepabins/stock', 'nl.veltetra.roe.vepabins.pipelines.CatalogStock', null, null, null, null, null, null),

	('Techdata', 'TECHDATA_ORDER', 'ORDER', 1, 'Orders to Techdata XMLGate', 'techdata/order', null, 'http://127.0.0.1:8093/XMLGate', 'techdata-authcode', null, null, 'order_', '.xml'),
	('Techdata', 'TECHDATA_ORDER_CONV', 'ORDER_CONV', 2, 'Techdata order responses', 'techdata/orderconv', null, 'http://127.0.0.1:8093/XMLGate', 'techdata-authcode', null, null, null, null),
	('Techdata', 'TECHDATA_SHIPMENT', 'SHIPMENT', 2, 'Techdata dispatch advices', 'techdata/shipment', null, 'http://127.0.0.1:8093/XMLGate', 'techdata-authcode', null, null, null, null),
	('Techdata', 'TECHDATA_INVOICE', 'INVOICE', 2, 'Techdata invoices', 'techdata/invoice', 'nl.veltetra.roe.techdata.pipelines.RetrieveInvoices', 'http://127.0.0.1:8093/XMLGate', 'techdata-authcode', null, null, null, null),
	('Techdata', 'TECHDATA_CAT', 'CATALOG', 2, 'Techdata catalog', 'techdata/catalog', null, 'ftp://127.0.0.1:2121/', null, 'techdata', 'techdata-ftp', 'TechData_', '.zip'),
	('Techdata', 'TECHDATA_PRICES', 'PRICES', 2, 'Techdata prices', 'techdata/prices', 'nl.veltetra.roe.techdata.pipelines.CatalogPrices', 'ftp://127.0.0.1:2121/', null, 'techdata', 'techdata-ftp', 'prices_', '.txt'),
	('Techdata', 'TECHDATA_STOCK', 'STOCK', 2, 'Techdata stock', 'techdata/stock', null, 'ftp://127.0.0.1:2121/', null, 'techdata', 'techdata-ftp', 'stock_', '.txt'),

	('Thimbletoys', 'THIMBLE_ORDER', 'ORDER', 1, 'Orders to Thimbletoys', 'thimbletoys/order', null, 'ftp://127.0.0.1:2121/', null, 'thimbletoys', 'thimbletoys-ftp', 'order_', '.xml'),
	('Thimbletoys', 'THIMBLE_ORDER_CONF', 'ORDER_CONV', 2, 'Thimbletoys order status', 'thimbletoys/status', null, 'ftp://127.0.0.1:2121/', null, 'thimbletoys', 'thimbletoys-ftp', 'status_', '.xml'),
	('Thimbletoys', 'THIMBLE_SHIPMENT', 'SHIPMENT', 2, 'Thimbletoys shipments', 'thimbletoys/shipment', null, null, null, null, null, null, null),
	('Thimbletoys', 'THIMBLE_CAT', 'CATALOG', 2, 'Thimbletoys catalog', 'thimbletoys/catalog', null, 'ftp://127.0.0.1:2121/', null, 'thimbletoys', 'thimbletoys-ftp', 'datafeed', '.xml'),
	('Thimbletoys', 'THIMBLE_STOCK', 'STOCK', 2, 'Thimbletoys stock', 'thimbletoys/stock', null, 'ftp://127.0.0.1:2121/', null, 'thimbletoys', 'thimbletoys-ftp', 'datafeed', '.xml'),

	('Cynax', 'CYNAX_STOCK', 'STOCK', 2, 'Cynax stock workbook', 'cynax/stock', 'nl.veltetra.roe.api.cynax.pipelines.ConvertStock', null, null, null, null, null, null)
) m (lev, code, type, send_recv, description, dir, pipeline, uri, token, username, passwd, file_prefix, file_suffix)
join bp_leverancier l on l.int_name = m.lev
join gen_enum e on e.enum_text_val = m.type;
