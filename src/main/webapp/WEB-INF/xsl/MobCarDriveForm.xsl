<?xml version="1.0" encoding="UTF-8"?>
<!-- Mobile odometer (CarsSight.DriveInXML): the current car, its last reading with date and its reading now; no inputs. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template name="form">
		<a href="{url}?REQUEST=MainMob">Tagasi</a>
	</xsl:template>
</xsl:stylesheet>
