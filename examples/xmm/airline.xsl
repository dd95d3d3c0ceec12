<?xml version="1.0" encoding="UTF-8"?>
<!-- An airline as "name (code)", included by report.xsl -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="Airline"><xsl:value-of select="."/> (<xsl:value-of select="@Code"/>)</xsl:template>
</xsl:stylesheet>
