<?xml version="1.0" encoding="UTF-8"?>
<!-- VepaBins datafeed (ARTIKELEN/ARTIKEL) to the semicolon CSV, without a header, that
     roe_catalog_vepabins takes: backend_id;ean;brand;description;purchase_price;currency;in_stock -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:for-each select="ARTIKELEN/ARTIKEL">
			<!-- text quoted (quotes doubled), numbers bare so that a missing one loads as null -->
			<xsl:value-of select="string-join((for $n in ('ART_NUMMER', 'ART_EANCODE', 'ART_MERK', 'ART_OMSCHRIJVING')
				return concat('&quot;', replace(string(*[name() = $n]), '&quot;', '&quot;&quot;'), '&quot;'),
				string(ART_INKOOPPRIJS), string(ART_VALUTA), string(ART_VOORRAAD)), ';')"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
