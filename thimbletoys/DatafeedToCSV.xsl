<?xml version="1.0" encoding="UTF-8"?>
<!-- Thimbletoys datafeed (products/product) to the tab-separated rows, without a header, that COPY
     loads into roe_catalog_timbletoys: backend_id, ean, brand, description, purchase_price, in_stock.
     Tabs, line breaks and backslashes in a value are escaped for COPY's text format; a missing
     value is written as \N (null). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:for-each select="products/product">
			<xsl:value-of select="string-join(for $n in ('code', 'ean', 'brand', 'name', 'price', 'stock')
				return (if (normalize-space(*[name() = $n]) = '') then '\N'
					else replace(replace(replace(string(*[name() = $n]), '\\', '\\\\'), '&#9;', '\\t'), '&#10;', '\\n')), '&#9;')"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
