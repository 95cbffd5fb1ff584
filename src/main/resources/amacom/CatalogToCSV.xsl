<?xml version="1.0" encoding="UTF-8"?>
<!-- Amacom products (JSON turned to XML: root/products) to the semicolon CSV, with a header, that
     roe_catalog_amacom_catalog takes: backend_id;ean;brand;description;purchase_price;currency -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:text>backend_id;ean;brand;description;purchase_price;currency&#10;</xsl:text>
		<xsl:for-each select="root/products">
			<!-- text quoted (quotes doubled), the price bare so that a missing one loads as null -->
			<xsl:value-of select="string-join((for $n in ('product_id', 'ean', 'brand', 'name')
				return concat('&quot;', replace(string(*[name() = $n]), '&quot;', '&quot;&quot;'), '&quot;'),
				string(price), string(currency)), ';')"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
