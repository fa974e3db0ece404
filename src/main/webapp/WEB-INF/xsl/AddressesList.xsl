<?xml version="1.0" encoding="UTF-8"?>
<!-- The addresses found (Address.getAddressesFormXML): one to choose (ID_RETURN=1, ID_ADDRESS); once chosen, the map. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<xsl:call-template name="data"/>
		<xsl:if test="return &gt; 0"><p><a href="{url}?REQUEST=MainMobMap"><xsl:value-of select="address"/></a></p></xsl:if>
		<ul>
			<xsl:for-each select="CITY/STREET/ADDRESS">
				<li><a href="{/*/url}?REQUEST=AddressesList&amp;ID_RETURN=1&amp;ID_ADDRESS={ID}"><xsl:value-of select="concat(../NAME, ' ', NR, ', ', ../../NAME)"/></a></li>
			</xsl:for-each>
		</ul>
	</xsl:template>
</xsl:stylesheet>
