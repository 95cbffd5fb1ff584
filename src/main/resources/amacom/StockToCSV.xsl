<?xml version="1.0" encoding="UTF-8"?>
<!-- Amacom stock (JSON turned to XML: root/stock) to the semicolon CSV, with a header, that
     roe_catalog_amacom_stock takes: backend_id;in_stock -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:text>backend_id;in_stock&#10;</xsl:text>
		<xsl:for-each select="root/stock">
			<xsl:value-of select="concat(product_id, ';', stock, '&#10;')"/>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
